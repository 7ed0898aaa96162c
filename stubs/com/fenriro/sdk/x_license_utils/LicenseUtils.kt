// Stand-in for the native licence library (libbnb_license_utils, package
// com.fenriro.sdk.x_license_utils), which can't be had here. It validates no token: every call to
// LicenseManagerFactory.create is refused, so no licence manager ever exists and every licence
// check of the SDK refuses.
package com.fenriro.sdk.x_license_utils

interface LicenseManager {
    val json: String

    suspend fun isExpired(): LicenseStatus
}

enum class LicenseStatus {
    VALID
}

object LicenseManagerFactory {
    @JvmStatic
    fun create(token: String): LicenseManager =
        throw IllegalStateException("The licence library is not available: the token is refused")
}

object LicenseProperties {
    @JvmStatic
    fun setProperty(manager: LicenseManager?, key: String, value: String) {
        // No licence manager can exist, so there is nothing to hand the property to.
    }
}
