/*
 * Contract for parsing page bytes into navigation nodes and category names.
 */
package com.obvirio.epaper.html;

import java.util.List;

public interface IHtmlFetcher 
{
    // 解析联动，获取标签，内容，description
    public List fetch();
    
    public List fetchByCategory(String category);
    
    public List getCategoryList();
    
    public void init(byte[] data, String encoding);

}
