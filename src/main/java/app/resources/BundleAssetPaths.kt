/*
 * Builds asset paths for named effects and LUTs by appending the name unchanged.
 */
package app.resources

class /* app.resources. */BundleAssetPaths {
    fun effectPath(effectName: String) = "bnb-resources/effects/$effectName"

    fun lutPath(lut: String) = "bnb-resources/luts/$lut"

    companion object
}
