/*
 * Fetches the version name once from a VersionProvider in the constructor and returns it from
 * toString. If that call throws RemoteException, the exception goes to w90.e, the version stays
 * null, and toString then returns null.
 */
package app.ads.binder;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.w90;

public final class AdapterVersion {
    private final VersionProvider versionProvider;
    private final String version;

    public AdapterVersion(VersionProvider versionProvider) {
        String value = null;

        this.versionProvider = versionProvider;

        try {
            value = versionProvider.getVersionName();
        } catch (RemoteException e) {
            w90.e("", e);
        }

        this.version = value;
    }

    @Override
    public final String toString() {
        return this.version;
    }
}
