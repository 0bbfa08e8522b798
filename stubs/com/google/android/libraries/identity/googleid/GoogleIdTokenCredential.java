/*
 * Stand-in for Google's ID token credential (com.google.android.libraries.identity.googleid.
 * GoogleIdTokenCredential): the account's email and its ID token, carried in the credential's data.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

/**
 * Only the id, token and given name are kept; the real credential also has display name, family
 * name, picture and phone number.
 */
public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private static final String KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private static final String KEY_GIVEN_NAME = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME";

    public GoogleIdTokenCredential(String id, String idToken, String givenName) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, toBundle(id, idToken, givenName));
    }

    private static Bundle toBundle(String id, String idToken, String givenName) {
        Bundle data = new Bundle();
        data.putString(KEY_ID, id);
        data.putString(KEY_ID_TOKEN, idToken);
        data.putString(KEY_GIVEN_NAME, givenName);
        return data;
    }

    /** Throws when the data holds no Google ID token credential. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // Throws IllegalArgumentException, where the real class throws
        // GoogleIdTokenParsingException.
        if (data == null || data.getString(KEY_ID) == null || data.getString(KEY_ID_TOKEN) == null)
            throw new IllegalArgumentException("The data does not hold a Google ID token credential");
        return new GoogleIdTokenCredential(data.getString(KEY_ID), data.getString(KEY_ID_TOKEN), data.getString(KEY_GIVEN_NAME));
    }

    public String getId() {
        return getData().getString(KEY_ID);
    }

    public String getIdToken() {
        return getData().getString(KEY_ID_TOKEN);
    }

    public String getGivenName() {
        return getData().getString(KEY_GIVEN_NAME);
    }
}
