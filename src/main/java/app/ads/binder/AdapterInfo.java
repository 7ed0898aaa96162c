/*
 * Binder interface exposing an r00 adapter creator and a zzen, the type LiteSdkVersionCreator
 * builds.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzen;
import com.google.android.gms.internal.ads.r00;

public interface AdapterInfo extends IInterface {
    r00 getAdapterCreator() throws RemoteException;

    zzen getLiteSdkVersion() throws RemoteException;
}
