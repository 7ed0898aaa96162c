package effects.util

import license.LicenseManager

/**
 * Each check queries LicenseManager again, so no flag value is cached here.
 */
object FeatureFlags {
    @JvmStatic
    fun isFlagOneEnabled(): Boolean {
        return LicenseManager.getLicenseInfo().isFlagOneEnabled()
    }

    @JvmStatic
    fun isFlagTwoEnabled(): Boolean {
        return LicenseManager.getLicenseInfo().isFlagTwoEnabled()
    }

    @JvmStatic
    fun isFlagThreeEnabled(): Boolean {
        return LicenseManager.getLicenseInfo().isFlagThreeEnabled()
    }
}
