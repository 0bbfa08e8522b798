/*
 * Stand-in for the Play services credential provider (androidx.credentials:credentials-play-
 * services-auth with Google's account sheet), which can't be had here. The real Credential Manager
 * (androidx.credentials) finds it through the manifest, as it finds the real one. A Google ID token
 * request is answered with the device's first Google account (GoogleAccounts); without one, there
 * is no credential. Nothing goes to a network.
 */
package androidx.credentials.playservices;

import android.accounts.Account;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.GoogleAccounts;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private final Context mContext;

    public CredentialProviderPlayServicesImpl(Context context) {
        mContext = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true in this stub, while the real provider checks that Google Play services is
        // present and recent enough.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The cancellation signal is ignored here, although the real provider honours it. Only
        // GetGoogleIdOption entries are looked at.
        Account account = GoogleAccounts.first(mContext);
        String audience = null;
        for (CredentialOption option : request.getCredentialOptions())
            if (option instanceof GetGoogleIdOption)
                audience = option.getRequestData().getString(GetGoogleIdOption.BUNDLE_KEY_SERVER_CLIENT_ID);
        if (account == null || audience == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
            return;
        }
        try {
            String idToken = GoogleAccounts.idToken(account, audience);
            String givenName = account.name.split("@")[0];
            executor.execute(() -> callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential(account.name, idToken, givenName))));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.toString())));
        }
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                   final CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Always fails in this stub, while the real provider can save passwords and passkeys.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Saving credentials is not offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                  final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without doing anything, while the real provider signs out of Google
        // sign-in.
        executor.execute(() -> callback.onResult(null));
    }
}
