/*
 * Three static flags, each read from the license info on every call, mapping to the export API,
 * playback API and VE SDK capabilities.
 */
package effects.util

import app.license.FenriroLicenseManager as LicenseManager

object FeatureFlags {
    @JvmStatic
    fun isFlagOneEnabled(): Boolean {
        return LicenseManager.licenseInfo.supportsExportApi
    }

    @JvmStatic
    fun isFlagTwoEnabled(): Boolean {
        return LicenseManager.licenseInfo.supportsPlaybackApi
    }

    @JvmStatic
    fun isFlagThreeEnabled(): Boolean {
        return LicenseManager.licenseInfo.supportsVeSdk
    }
}
