/*
 * Binder callback whose single method, onSuccess, takes no arguments.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

public interface VoidCallback extends IInterface {
    void onSuccess() throws RemoteException;
}
