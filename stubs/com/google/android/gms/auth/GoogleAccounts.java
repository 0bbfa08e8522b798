/*
 * Helper of the Google sign-in stand-ins (no counterpart in Play services): Google can't be had
 * here, so the account signed in is the device's first Google account (type "com.google") and its
 * ID token is issued locally, an unsigned JWT whose "sub" is derived from the account name.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class GoogleAccounts {
    public static final String TYPE = "com.google";

    private GoogleAccounts() {
    }

    /** The first Google account on the device, or null. */
    public static Account first(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static String subject(Account account) {
        return Long.toString(account.name.toLowerCase().hashCode() & 0xffffffffL);
    }

    public static String idToken(Account account, String audience) throws Exception {
        JSONObject claims = new JSONObject().put("iss", "local").put("aud", audience)
                .put("sub", subject(account)).put("email", account.name)
                .put("iat", System.currentTimeMillis() / 1000);
        return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + "." + encode("local");
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
