/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthException),
 * the type google-api-client-android 1.15.0-rc catches.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
