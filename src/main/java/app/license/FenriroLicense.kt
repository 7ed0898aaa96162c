package app.license

/**
 * Class for internal usage to manage Fenriro SDK lifecycle
 */
internal class FenriroLicense private constructor() {

    /**
     * Fenriro SDK license factory
     */
    companion object LicenseFactory {

        /**
         * @param token - Fenriro SDK global license token
         * @return [FenriroLicense] if token is valid, null otherwise
         */
        fun create(token: String) = if (FenriroLicenseManager.initLicense(token)) FenriroLicense() else null
    }
}
