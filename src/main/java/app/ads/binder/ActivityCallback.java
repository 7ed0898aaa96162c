/*
 * Binder callback interface whose one method hands a zze to the implementation.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zze;

public interface ActivityCallback extends IInterface {
    void onActivityResult(zze result) throws RemoteException;
}
