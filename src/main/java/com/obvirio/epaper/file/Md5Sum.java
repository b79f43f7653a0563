/*
 * Computes the MD5 digest of a file or an in-memory byte array and returns it as a 32-character
 * lowercase hex string. Both overloads feed the input to MessageDigest in 1 KB chunks, and I/O or
 * digest errors propagate to the caller.
 */
package com.obvirio.epaper.file;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Md5 Check
 */
public class Md5Sum {  
    public static String getMd5CheckValue(String filePath) throws Exception {  
        InputStream is = new FileInputStream(filePath);    
        byte[] buffer = new byte[1024];    
        int length = -1;  
  
        MessageDigest md5 = MessageDigest.getInstance("MD5");  
          
        do {  
            length = is.read(buffer);  
            // The length check skips zero-byte reads; -1 marks the end of the stream and ends the
            // loop.
            if(length > 0){  
                md5.update(buffer, 0, length);    
            }  
        } while (length!=-1);  
  
        is.close();  
          
        StringBuffer sb = new StringBuffer();  
        byte[] bytes = md5.digest();  
        for (int i = 0; i < bytes.length; i++) {  
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0A
            // gives 266, "10a", then "0a". Masking with 0xff first turns a negative byte like -1
            // into 255, giving "ff".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));  
        }  
        return sb.toString();  
    }
    
    public static String getMd5CheckValue(byte[] bytes) throws Exception {  
        InputStream is = new ByteArrayInputStream(bytes);    
        byte[] buffer = new byte[1024];    
        int length = -1;  
  
        MessageDigest md5 = MessageDigest.getInstance("MD5");  
          
        do {  
            length = is.read(buffer);  
            if(length > 0){  
                md5.update(buffer, 0, length);    
            }  
        } while (length!=-1);  
  
        is.close();  
          
        StringBuffer sb = new StringBuffer();  
        // The parameter array is reused to hold the 16-byte digest once the input has been read.
        bytes = md5.digest();  
        for (int i = 0; i < bytes.length; i++) {  
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));  
        }  
        return sb.toString();  
    }
}
