/*
 * Checks license handling. For the token used here, the license factory returns null and both
 * license checks stay false. TokenParser maps a token's tiers to features and rejects a token with
 * neither tier.
 */
package app.license

import kotlinx.coroutines.runBlocking
import licensecheck.hasLicense
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    @Test
    fun everyTokenIsRefusedSoTheEditorStaysLocked() {
        assertNull(FenriroLicense.create("{\"client_id\":\"c\",\"platforms\":[\"Android\"],\"veSdk\":\"*\"}"))
        assertFalse(hasLicense())
        assertFalse(runBlocking { FenriroLicenseManager.isLicenseValid() })
    }

    @Test
    fun tokenTiersDecideTheFeatures() {
        val all = TokenParser.parse(
            """{"client_id":"c","platforms":["android"],"veSdk":"*","stats":true,"trial":true,"enterprise":true}"""
        )!!
        // Lowercase android still counts as a supported platform. With both trial and enterprise
        // set, the client type comes out as TRIAL.
        assertTrue(all.isPlatformSupported && all.supportsFHD && all.supportsExportApi && all.collectAnalytics)
        assertEquals(EditorLicense.ClientType.TRIAL, all.clientType)
        assertEquals(36, all.postProcessingEffects.size)

        val api = TokenParser.parse(
            """{"client_id":"c","platforms":["iOS"],"veApi":{"playbackApi":{"isEnabled":true},"ppEffects":[101,101,202]}}"""
        )!!
        assertTrue(api.supportsPlaybackApi)
        assertFalse(api.supportsExportApi || api.supportsVeSdk || api.isPlatformSupported || api.collectAnalytics)
        // The duplicate 101 collapses, since the effects come back as a set.
        assertEquals(setOf(101L, 202L), api.postProcessingEffects)

        // neither tier: the whole token is invalid
        assertNull(TokenParser.parse("""{"client_id":"c","platforms":["Android"]}"""))
    }
}
