/*
 * Runnable that calls n(1) on its g60 target when the target is non-null. A RemoteException from
 * that call is caught and passed to w90.i, so run never throws it.
 */
package app.ads.binder;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.g60;
import com.google.android.gms.internal.ads.w90;

public final class SafeRunnable implements Runnable {
    public final g60 target;

    public SafeRunnable(g60 target) {

        this.target = target;
    }

    @Override
    public final void run() {
        if (target != null) {
            try {
                target.n(1);
            } catch (RemoteException e) {
                w90.i("#007 Could not call remote method.", e);
                return;
            }
        }
    }
}
