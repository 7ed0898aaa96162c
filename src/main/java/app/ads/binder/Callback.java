/*
 * Binder callback with one no-argument invoke method, which may throw RemoteException.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

public interface Callback extends IInterface {
    void invoke() throws RemoteException;
}
