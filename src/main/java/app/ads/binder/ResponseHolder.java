/*
 * Holds an ns_2 and a dt_2 and returns them through two getters; getSinkInfo serves as the
 * AdEventHandler implementation.
 */
package app.ads.binder;

import com.google.android.gms.internal.ads.dt_2;
import com.google.android.gms.internal.ads.ns_2;
import ads.AdEventHandler;

public final class ResponseHolder implements AdEventHandler {
    private ns_2 sink;
    private dt_2 sinkInfo;

    public final ns_2 getSink() {

        return this.sink;
    }

    @Override
    public final dt_2 getSinkInfo() {

        return this.sinkInfo;
    }
}
