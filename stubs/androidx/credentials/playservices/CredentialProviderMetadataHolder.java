/*
 * Stand-in for the manifest entry of the Play services credential provider
 * (androidx.credentials.playservices.CredentialProviderMetadataHolder): its meta-data names the
 * provider class; the service itself is never bound.
 */
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
