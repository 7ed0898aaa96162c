/*
 * Binder listener with five callbacks named for impression, click, dismissal, show and failed
 * show. Only the failure callback carries data, a zze.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zze;

public interface FullScreenListener extends IInterface {

    void onAdImpression() throws RemoteException;

    void onAdClicked() throws RemoteException;

    void onAdDismissedFullScreenContent() throws RemoteException;

    void onAdFailedToShowFullScreenContent(zze error) throws RemoteException;

    void onAdShowedFullScreenContent() throws RemoteException;
}
