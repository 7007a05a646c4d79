// Stand-in for Google Play services (a sign-in service, not rebuilt): OAuth tokens come from the
// device's AccountManager for a Google account that is on the device.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				String token;
				try {
					token = manager.blockingGetAuthToken(account, scope, true);
				} catch (Exception e) {
					throw new GoogleAuthException(e.toString());
				}
				if (token != null) {
					return token;
				}
			}
		}
		throw new GoogleAuthException("No token for " + accountName);
	}

	public static void clearToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
