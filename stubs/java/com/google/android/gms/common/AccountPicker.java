/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.common.AccountPicker): the
 * account chooser's intent, as google-api-client-android 1.15.0-rc asks for it.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

	private AccountPicker() {
	}

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
			boolean alwaysPromptForAccount, String descriptionOverrideText, String addAccountAuthTokenType,
			String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
	}
}
