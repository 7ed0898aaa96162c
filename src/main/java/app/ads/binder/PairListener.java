/*
 * Binder listener receiving two strings per event through onPairEvent.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

public interface PairListener extends IInterface {
    void onPairEvent(String name, String value) throws RemoteException;
}
