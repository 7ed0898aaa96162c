/*
 * Keeps the process-wide license state. initLicense builds the native license manager from a token
 * only once, parses its JSON into an EditorLicense and notifies the listener. Validity checks ask
 * the manager for its expiry status once and cache it for later calls. Feature queries and
 * analytics forwarding read the parsed license, so calling them before a successful initLicense
 * throws IllegalArgumentException.
 */
package app.license

import android.util.Log
import com.fenriro.sdk.x_license_utils.LicenseManager
import com.fenriro.sdk.x_license_utils.LicenseManagerFactory
import com.fenriro.sdk.x_license_utils.LicenseProperties
import com.fenriro.sdk.x_license_utils.LicenseStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal class to initialize and check the license behind [FenriroLicense]
 */
internal object FenriroLicenseManager : LicensePropertySetter {

    @Volatile
    var licenseManager: LicenseManager? = null
        private set
    /**
     * Reading this before initLicense succeeds throws UninitializedPropertyAccessException.
     */
    lateinit var token: String

    /**
     * Cached after the first expiry query and never cleared, so later checks reuse the first
     * answer.
     */
    private var licenseStatus: LicenseStatus? = null

    /**
     * Public listener to provide EditorLicense info
     */
    var listener: EditorListener? = null

    private var licenseInfoOrNull: EditorLicense? = null
        @Throws(IllegalArgumentException::class)
        get() {
            // When no license has been parsed, require(false) throws IllegalArgumentException
            // carrying the setup instructions, so no caller ever receives null.
            field ?: require(false) {
                "Video Editor License is unknown!\n           Please initialize SDK\n            \n           val videoEditorSDK = FenriroVideoEditor.initilize(token)\n           \n           if (videoEditorSDK == null) {\n            // \u274c FAILED: license token is undefined or invalid\n           } else {\n                FenriroVideoEditor.getLicenseState { isValid ->\n                \tif(isValid) {\n                        // \u2705 License is active, all good\n                    } else {\n                     // \u274c License is either revoked or expired\n\t            }\n           }"
            }
            return field
        }

    /**
     * Returns [EditorLicense]
     */
    val licenseInfo get() = licenseInfoOrNull as EditorLicense

    /**
     * Synchronized and idempotent: concurrent callers cannot create two managers, and a repeated
     * call skips token parsing.
     */
    @Synchronized
    fun initLicense(token: String): Boolean {
        if (licenseManager != null) {
            return true
        }

        Log.d("FenriroLicenseManager", "Init license with token")

        // Any exception from creation or parsing is logged and turned into false.
        return try {
            licenseManager = LicenseManagerFactory.create(token)
            this.token = token
            licenseInfoOrNull =
                TokenParser.parse(licenseManager?.json ?: "")
            listener?.onLicenseInitialized()
            true
        } catch (e: Exception) {
            Log.e(
                "FenriroLicenseManager",
                "Cannot create license. Please check your token or contact Fenriro support",
                e
            )
            false
        }
    }

    /**
     * Without a manager the status stays null and the result is false, and the next call queries
     * again.
     */
    suspend fun isLicenseValid(): Boolean {
        if (licenseStatus == null) {
            licenseStatus = licenseManager?.isExpired()
        }
        return licenseStatus == LicenseStatus.VALID
    }

    @JvmStatic
    @Synchronized
    fun getLicenseState(callback: LicenseStateCallback) {
        // The synchronized lock covers only launching the coroutine; the status query runs
        // afterwards, outside the lock.
        GlobalScope.launch {
            if (licenseStatus == null) {
                licenseStatus = licenseManager?.isExpired()
            }
            // The callback always runs on the main thread.
            withContext(Dispatchers.Main) {
                callback.onResult(licenseStatus == LicenseStatus.VALID)
            }
        }
    }

    @JvmStatic
    fun isEffectEnabled(effectId: Long) = licenseInfo.postProcessingEffects.contains(effectId)

    /**
     * A load failure is only logged, so the error shows up later when native license calls are
     * made.
     */
    init {
        try {
            System.loadLibrary("bnb_license_utils")
        } catch (e: Throwable) {
            Log.e(
                "FenriroLicenseManager",
                "Cannot load license library",
                e
            )
        }
    }

    /**
     * Forwards the property only when the parsed license allows analytics; before initialization
     * this throws.
     */
    override fun setProperty(key: String, value: String) {
        if (licenseInfo.collectAnalytics) {
            LicenseProperties.setProperty(licenseManager, key, value)
        }
    }
}
