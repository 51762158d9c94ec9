/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.UserRecoverableAuthException):
 * the user's consent is needed; getIntent asks for it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
