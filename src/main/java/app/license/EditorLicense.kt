/*
 * Immutable value describing what a license grants: client identity and type, whether analytics
 * may be collected, an optional validity window, face-tracking limits, allowed effect ids and a
 * set of feature flags.
 */
package app.license

import java.util.Date

data class EditorLicense(
    val clientId: String,
    val clientType: ClientType,
    val collectAnalytics: Boolean,
    val timeBombInfo: TimeBombInfo?,
    val supportsFaceAR: Boolean,
    val maxFaces: Int,
    val postProcessingEffects: Set<Long>,
    val alveVoUrl: String?,
    val supportsPip: Boolean,
    val isPlatformSupported: Boolean,
    val supportsFHD: Boolean,
    val supportsBgSeparation: Boolean,
    val supportsGarneRex: Boolean,
    val supportsVeSdk: Boolean,
    val supportsPlaybackApi: Boolean,
    val supportsExportApi: Boolean
) {

    /**
     * Holds two dates bounding a period; nothing here checks that begin precedes end.
     */
    data class TimeBombInfo(
        val begin: Date,
        val end: Date
    )

    enum class ClientType {
        TRIAL,
        COMMERCIAL,
        ENTERPRISE
    }
}
