/*
 * Shared names for the personaldata table's columns, and the content URI through which other
 * components reach the provider; PersonalDataUtils gets these names by implementing this
 * interface.
 */
package com.obvirio.register.personaldata;

import android.net.Uri;

public interface PersonalDataConsts {
	public static class PersonalDataColumns {
		public static final String UID = "uid";
		public static final String MOBILE = "mobile";
		public static final String ISONLINE = "isonline";
		public static final String EMAIL = "email";
		public static final String SEX = "sex";
		public static final String BIRTHDAY = "birthday";
		public static final String ADDRESS = "address";
		public static final String LUID="luid";

		/**
		 * The order matches the PersonalData constructor; id is left out, so any query using this
		 * projection never returns it.
		 */
		public static final String[] PERSONAL_DATA_PROJECTIONS = { UID,
				MOBILE, ISONLINE, EMAIL, SEX, BIRTHDAY, ADDRESS,LUID};
	}

	public static final Uri PERSONAL_DATA_URI = Uri
			.parse("content://com.foread.mobile.personaldata.PersonalDataProvider/personaldata");
}
