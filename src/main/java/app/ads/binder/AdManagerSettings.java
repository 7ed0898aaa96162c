/*
 * Binder interface for process-wide settings. It covers initialization, adapter creator and
 * listener registration, app volume and mute state, a version string, ids and a debug menu. Any
 * method may throw RemoteException.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzff;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.ix;
import com.google.android.gms.internal.ads.r00;

import java.util.List;

public interface AdManagerSettings extends IInterface {

    void initialize() throws RemoteException;

    void setAdapterCreator(r00 adapterCreator) throws RemoteException;

    List getAdapterList() throws RemoteException;

    void setOnInitializationListener(ix listener) throws RemoteException;

    /**
     * Takes a zzff, the two-int object that AdSizeCreator builds.
     */
    void setSettings(zzff settings) throws RemoteException;

    void setAppId(String appId) throws RemoteException;

    /**
     * Mute state and volume each have a setter and a getter: setAppMuted with isAppMuted, and
     * setAppVolume with getAppVolume.
     */
    void setAppMuted(boolean muted) throws RemoteException;

    float getAppVolume() throws RemoteException;

    boolean isAppMuted() throws RemoteException;

    void setAppVolume(float volume) throws RemoteException;

    void setVersionString(String version) throws RemoteException;

    String getVersionString() throws RemoteException;

    void openDebugMenu() throws RemoteException;

    /**
     * Registers the ActivityCallback declared in this package.
     */
    void setActivityCallback(ActivityCallback callback) throws RemoteException;

    void setCanPlayVideo(boolean canPlay) throws RemoteException;

    void setAppEventCallback(String name, IObjectWrapper callback) throws RemoteException;

    void setPublisherId(String publisherId) throws RemoteException;

    /**
     * Pairs a wrapped context with the user id string.
     */
    void setUserId(IObjectWrapper context, String userId) throws RemoteException;
}
