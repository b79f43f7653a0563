/*
 * Holds one personaldata row: the constructor copies its eight arguments, in column order, into
 * public mutable fields, and PersonalDataUtils.getPersonalData fills one from a cursor row.
 */
package com.obvirio.register.personaldata;

public class PersonalData {
	public PersonalData(String uid, String mobile, String isOnline, String email,
			String sex, String birthday, String address,String luid) {
		this.uid = uid;
		this.mobile = mobile;
		this.isOnline = isOnline;
		this.email = email;
		this.sex = sex;
		this.birthday = birthday;
		this.address = address;
		this.luid=luid;
	}
	
	public String uid;
	public String mobile;
	public String isOnline;
	public String email;
	public String sex;
	public String birthday;
	public String address;
	public String luid;
}
