package licensecheck

import app.license.FenriroLicenseManager

/**
 * Whether an initialized licence grants the video editor. Without a licence this is false.
 */
fun hasLicense(): Boolean =
    FenriroLicenseManager.licenseManager != null && FenriroLicenseManager.licenseInfo.supportsVeSdk
