/*
 * Binder factory interface. Most methods take a context wrapped in IObjectWrapper, an r00 adapter
 * creator and an int version, and each returns a binder interface for one ad format or helper.
 * AdManager, AdManagerSettings and AdLoaderBuilder instances are obtained here, and later calls go
 * to those returned objects.
 */
package app.ads.binder;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.a60;
import com.google.android.gms.internal.ads.d30;
import com.google.android.gms.internal.ads.j30;
import com.google.android.gms.internal.ads.n80;
import com.google.android.gms.internal.ads.nw;
import com.google.android.gms.internal.ads.pw;
import com.google.android.gms.internal.ads.q50;
import com.google.android.gms.internal.ads.r00;
import com.google.android.gms.internal.ads.ts_2;
import com.google.android.gms.internal.ads.xs_2;

public interface MobileAdsCreator extends IInterface {

    n80 createMediationAdapter(IObjectWrapper context, r00 adapterCreator, int version) throws RemoteException;

    AdapterProvider createAdapterCreator(IObjectWrapper context, r00 adapterCreator, int version) throws RemoteException;

    /**
     * Three AdManager factories share this exact signature and differ only by name.
     * createAdManagerSimple returns the same type without an adapter creator.
     */
    AdManager createAdManagerFromContext(IObjectWrapper context, zzq adSize, String adUnitId, r00 adapterCreator, int version) throws RemoteException;

    AdManager createAdManagerWithSettings(IObjectWrapper context, zzq adSize, String adUnitId, r00 adapterCreator, int version) throws RemoteException;

    AdManager createAdManagerWithInfo(IObjectWrapper context, zzq adSize, String adUnitId, r00 adapterCreator, int version) throws RemoteException;

    d30 createAppOpenAd(IObjectWrapper context, r00 adapterCreator, int version) throws RemoteException;

    /**
     * Unlike the other factories, this one also takes an nw listener at creation.
     */
    pw createNativeAdManager(IObjectWrapper context, r00 adapterCreator, int version, nw listener) throws RemoteException;

    j30 createNativeAdViewDelegate(IObjectWrapper context) throws RemoteException;

    /**
     * This method and createNativeAdViewHolder take wrapped views instead of a context, and no
     * version number.
     */
    ts_2 createAdViewDelegate(IObjectWrapper view, IObjectWrapper container) throws RemoteException;

    /**
     * Returns an AdManagerSettings, taking only a wrapped context and a version.
     */
    AdManagerSettings createAdOverlay(IObjectWrapper context, int version) throws RemoteException;

    AdLoaderBuilder createAdLoaderBuilder(IObjectWrapper context, String adUnitId, r00 adapterCreator, int version) throws RemoteException;

    q50 createInterstitialAd(IObjectWrapper context, r00 adapterCreator, int version) throws RemoteException;

    a60 createRewardedVideo(IObjectWrapper context, String adUnitId, r00 adapterCreator, int version) throws RemoteException;

    xs_2 createNativeAdViewHolder(IObjectWrapper view, IObjectWrapper clickableViews, IObjectWrapper nonClickableViews) throws RemoteException;

    AdManager createAdManagerSimple(IObjectWrapper context, zzq adSize, String adUnitId, int version) throws RemoteException;
}
