// Stand-in for Google Play services auth: gives a token only for the account a caller set (setAccount), else throws.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

	private static String account;
	private static boolean consentNeeded;

	private GoogleAuthUtil() {
	}

	/**
	 * Sets the one account that gets a token (null for none); with consentNeeded its tokens wait
	 * for the user's consent, which getToken asks for with UserRecoverableAuthException.
	 */
	public static synchronized void setAccount(String accountName, boolean needsConsent) {
		account = accountName;
		consentNeeded = needsConsent;
	}

	/**
	 * Unlike Play services, this neither throws IllegalStateException on the main thread nor
	 * contacts any server.
	 */
	public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		if (account == null || !account.equals(accountName))
			throw new GoogleAuthException("BadUsername");
		if (consentNeeded)
			throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.NEED_PERMISSION").putExtra("authAccount", accountName));
		return "token-for-" + accountName;
	}

	/**
	 * Tokens here never change, so an invalidated token's account gets no token again until a
	 * caller sets it anew.
	 */
	public static synchronized void invalidateToken(Context context, String token) {
		if (account != null && token.equals("token-for-" + account))
			account = null;
	}
}
