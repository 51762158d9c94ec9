/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthUtil), as
 * google-api-client-android 1.15.0-rc calls it: a token for a named account; no account name
 * gives IllegalArgumentException, as android.accounts.Account does.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		Account account = new Account(accountName, "com.google");
		return "token-" + account.name;
	}

	public static void invalidateToken(Context context, String token) {
	}
}
