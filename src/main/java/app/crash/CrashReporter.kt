/*
 * Reports throwables once enabled: each report marks its object, forwards the error to
 * instrumentation when SDK reporting is on, then tries a main-thread rethrow.
 */
package app.crash

import android.os.Handler
import android.os.Looper
import app.instrument.CrashShieldApi
import app.instrument.TouchConverter
import app.sdk.SdkSettings
import java.util.Collections
import java.util.WeakHashMap

object CrashReporter {

    private var enabled = false
    /**
     * Backed by a WeakHashMap, so marked objects can still be garbage collected.
     */
    private val reportedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(e: Throwable?, o: Any) {
        // Until enable runs, nothing is recorded and isReported stays false.
        if (!enabled) return
        reportedObjects.add(o)

        if (SdkSettings.isReportingEnabled()) {
            TouchConverter.process(e)
            CrashShieldApi.Factory.create(e, CrashShieldApi.Type.CrashShield).record()
        }
        throwOnMainThread(e)
    }

    @JvmStatic
    fun isReported(o: Any): Boolean = reportedObjects.contains(o)

    @JvmStatic
    fun throwOnMainThread(throwable: Throwable?) {
        if (isRethrowEnabled()) {
            Handler(Looper.getMainLooper()).post {
                throw RuntimeException(throwable)
            }
        }
    }

    @JvmStatic
    fun isRethrowEnabled(): Boolean {
        // Fixed at false, so throwOnMainThread never posts.
        return false
    }
}
