/*
 * Sends pending billing events through LoadingStatus once the provider from
 * AspectRatioProvider.mapping is able to run them. initialize is the only public entry point. It
 * checks CrashReporter, the Purchase class, the provider and the initialized flag, then schedules
 * flushEvents or flushEventsDeferred under the key "inapp". Both paths end in flushPendingEvents,
 * which sends the pending list with the app id and then clears it. Each step catches its own
 * throwable and reports it to CrashReporter instead of rethrowing.
 */
package purchase.events

import android.content.Context
import app.crash.CrashReporter

object BillingEventLogger {

    @JvmStatic
    fun initialize(context: Context) {
        if (CrashReporter.isDisabled(BillingEventLogger::class.java)) return
        runCatching {
            // Billing library is optional; skip when it is absent
            if (Releasable.findClass("com.android.billingclient.api.Purchase") != null) {
                // With no provider or a false initialized flag, nothing is scheduled and events
                // stay pending.
                AspectRatioProvider.mapping.getProvider(context)?.let { provider ->
                    if (AspectRatioProvider.mapping.getInitialized().get()) {
                        // If LoadingStatus is ready now, runWhenReady is used; otherwise
                        // runDeferred is used. Both get the same key.
                        if (LoadingStatus.isReady()) {
                            provider.runWhenReady("inapp") {
                                flushEvents()
                            }
                        } else {
                            provider.runDeferred("inapp") {
                                flushEventsDeferred()
                            }
                        }
                    }

                }
            }
        }.onFailure {
            CrashReporter.report(it, BillingEventLogger::class.java)
        }
    }

    private fun flushPendingEvents() {
        if (CrashReporter.isDisabled(this)) return
        runCatching {
            AspectRatioProvider.mapping.run {
                LoadingStatus.sendEvents(getPendingEvents(), getAppId())
                // The list is cleared only after sendEvents returns, so a throwing send leaves the
                // events for a later flush.
                getPendingEvents().clear()
            }
        }.onFailure {
            CrashReporter.report(it, this)
        }
    }

    private fun flushEvents() {
        if (CrashReporter.isDisabled(BillingEventLogger::class.java)) return
        runCatching {
            flushPendingEvents()
        }.onFailure {
            CrashReporter.report(it, BillingEventLogger::class.java)
        }
    }

    private fun flushEventsDeferred() {
        if (CrashReporter.isDisabled(BillingEventLogger::class.java)) return
        runCatching {
            flushPendingEvents()
        }.onFailure {
            CrashReporter.report(it, BillingEventLogger::class.java)
        }
    }

}
