/*
 * Binder interface returning two strings, an adapter name and a version name.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

public interface VersionProvider extends IInterface {
    String getAdapterName() throws RemoteException;

    String getVersionName() throws RemoteException;
}
