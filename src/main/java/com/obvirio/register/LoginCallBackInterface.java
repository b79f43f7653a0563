/*
 * Callback fired after the logout dialog resets the stored login data.
 */
package com.obvirio.register;

public interface LoginCallBackInterface {
	void Logout();
}
