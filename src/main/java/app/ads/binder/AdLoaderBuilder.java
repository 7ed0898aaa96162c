/*
 * Binder interface for configuring a loader. Listeners and option objects are registered through
 * the setters, and getAdLoader returns a CameraViewModel. Any method may throw RemoteException,
 * because the implementation can sit in another process.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.internal.ads.gt_2;
import com.google.android.gms.internal.ads.it_2;
import com.google.android.gms.internal.ads.lt_2;
import com.google.android.gms.internal.ads.nt;
import com.google.android.gms.internal.ads.qt;
import com.google.android.gms.internal.ads.st;
import com.google.android.gms.internal.ads.sx;
import com.google.android.gms.internal.ads.zzbdl;
import com.google.android.gms.internal.ads.zzbjx;

public interface AdLoaderBuilder extends IInterface {

    void setAdListener(CameraSessionHelper listener) throws RemoteException;

    /**
     * One call registers two listeners under the given string id.
     */
    void addCustomListener(String id, nt listener, lt_2 clickListener) throws RemoteException;

    void setAppInstallAdListener(st listener) throws RemoteException;

    void setContentAdListener(gt_2 listener) throws RemoteException;

    void setCustomClickListener(it_2 listener) throws RemoteException;

    void setNativeAdListener(sx listener) throws RemoteException;

    /**
     * The listener is registered together with a zzq, the same type AdManager uses for setAdSize
     * and getAdSize.
     */
    void setAdViewListener(qt listener, zzq adSize) throws RemoteException;

    void setPublisherAdViewOptions(PublisherAdViewOptions options) throws RemoteException;

    void setAdManagerAdViewOptions(AdManagerAdViewOptions options) throws RemoteException;

    /**
     * Takes the same c0_2 type that AdManager.setAdRequestListener accepts.
     */
    void setCorrelator(com.google.android.gms.ads.internal.client.c0_2 correlator) throws RemoteException;

    void setBuilderOptions(zzbjx options) throws RemoteException;

    void setVideoOptions(zzbdl options) throws RemoteException;

    CameraViewModel getAdLoader() throws RemoteException;
}
