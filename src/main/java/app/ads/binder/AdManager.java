/*
 * Declares the calls made on a single ad object across a binder. Its methods are named for
 * destroy, pause, resume and show, for loading with a zzl request, and for setters and getters of
 * listeners, size, ids and options. Any of them may throw RemoteException. Several getters return
 * the type that a differently named setter accepts, so pairs must be matched by type, not by name.
 */
package app.ads.binder;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzdu;
import com.google.android.gms.ads.internal.client.zzfl;
import com.google.android.gms.ads.internal.client.zzl;
import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.ads.internal.client.zzw;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.mq_2;
import com.google.android.gms.internal.ads.q30;
import com.google.android.gms.internal.ads.s30;
import com.google.android.gms.internal.ads.s50;
import com.google.android.gms.internal.ads.xj_2;

public interface AdManager extends IInterface {

    void destroy() throws RemoteException;

    boolean isReady() throws RemoteException;

    /**
     * Takes the same zzl request type that AdRequestFactory, AdRequestBuilder and
     * AdRequestParcelCreator produce.
     */
    boolean isLoading(zzl request) throws RemoteException;

    void setImmersiveMode(boolean enabled) throws RemoteException;

    void setAppEventListener(s30 listener, String name) throws RemoteException;

    void setAdRequestListener(com.google.android.gms.ads.internal.client.c0_2 listener) throws RemoteException;

    void setCustomMimeFilter(MimeUtils filter) throws RemoteException;

    void setManualImpressionsEnabled(boolean enabled) throws RemoteException;

    void clear() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    /**
     * Pairs the zzl request with a LoadingStatus object supplied by the caller.
     */
    void loadAd(zzl request, LoadingStatus status) throws RemoteException;

    /**
     * The CameraSessionHelper set here is the type getAdListener returns, while setAdListener
     * itself takes a zzw.
     */
    void setAdEventListener(CameraSessionHelper listener) throws RemoteException;

    void setAdListener(zzw listener) throws RemoteException;

    /**
     * The PairListener set here is the type getAdEventListener returns.
     */
    void setAppRenderListener(PairListener listener) throws RemoteException;

    void setOnAdMetadataListener(xj_2 listener) throws RemoteException;

    void setAdCallback(Callback callback) throws RemoteException;

    void setRewardedAdListener(q30 listener) throws RemoteException;

    void setVideoListener(s50 listener) throws RemoteException;

    /**
     * Takes the FullScreenListener interface declared in this package.
     */
    void setFullScreenListener(FullScreenListener listener) throws RemoteException;

    void setAdOptions(mq_2 options) throws RemoteException;

    void setAdSettings(zzdu settings) throws RemoteException;

    PairListener getAdEventListener() throws RemoteException;

    PaidEventListener getOnPaidEventListener() throws RemoteException;

    CameraSessionHelper getAdListener() throws RemoteException;

    zzq getAdSize() throws RemoteException;

    /**
     * The zzq passed in here is the type getAdSize returns.
     */
    void setAdSize(zzq adSize) throws RemoteException;

    String getAdUnitId() throws RemoteException;

    void setAdUnitId(String adUnitId) throws RemoteException;

    void setAdSlotId(String adSlotId) throws RemoteException;

    String getMediationAdapter() throws RemoteException;

    /**
     * Takes a zzfl, the three-flag object that AdRequestFlagsCreator builds.
     */
    void setRequestFlags(zzfl flags) throws RemoteException;

    void setAspectRatioProvider(AspectRatioProvider provider) throws RemoteException;

    Bundle getAdInfo() throws RemoteException;

    void setContext(IObjectWrapper context) throws RemoteException;

    /**
     * Contexts cross the binder wrapped in IObjectWrapper, both here and in setContext.
     */
    IObjectWrapper getWrappedContext() throws RemoteException;

    AdManagerInfo getAdManagerInfo() throws RemoteException;

    boolean isLoadingOrReady() throws RemoteException;

    String getVersion() throws RemoteException;

    void show() throws RemoteException;
}
