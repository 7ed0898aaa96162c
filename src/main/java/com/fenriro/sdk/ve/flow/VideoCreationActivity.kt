/*
 * Runs the whole video-creation flow in one activity that swaps camera, trimmer, editor, effect
 * and cover fragments in a single container. onCreate checks the license first, and initialize
 * then wires the view model. Each onStart asks for the permissions the entry point needs and
 * routes to the screen that entry point names. Fragments report back through the callback
 * interfaces the activity implements, and the activity forwards each call to the view model or to
 * the topmost fragment with the matching listener. View-model live data opens the editor, restores
 * saved sessions and reports import and export progress, which the local viewState mirrors to
 * block back navigation.
 */
package com.fenriro.sdk.ve.flow

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.analytics.VideoEditorEvent as AnalyticsEvent
import blur.editor.BlurEffectEditorFragment
import camera.viewmodel.CameraFragment
import com.fenriro.sdk.cameraui.session.CameraSessionType as SessionType
import com.fenriro.sdk.cameraui.data.PipConfig
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import app.media2.VideoConfig as Alert
import app.media2.DialogAction as AlertType
import app.media2.DebouncedClick as ClickThrottler
import app.media2.MediaRequestMode
import app.media2.MediaAccessChecker as TrimChecker
import app.media2.setThrottledClickListener as throttleClick
import coreui.CameraPermissionListener
import app.ui.Event
import app.ui.GalleryPermissionListener
import app.ui.BaseFragment as RestorableFragment
import com.fenriro.sdk.core.ui.alert.EditorAlertDialogFragment as SessionDialogFragment
import app.ui.UiRequestContract
import app.cover.ExtendedCoverImageFragment
import databinding.ActivityVideoCreationBinding
import app.media.gallery.DraftConsumer
import app.media.gallery.UriBatchListener
import editor.EditorFragment
import app.effects.DataListener
import app.effects.EffectActions
import app.effects.OnStickerEffectChangeHandler
import app.effects.ExportCallback as ExportStateListener
import app.effects.TextOverlayListener
import app.editor.EditorData as DataParams
import app.editor.StickerParams
import fennenor.editor.FenneNorEditorViewModel
import app.editor.ConfirmationDialogType as EditorAlertType
import app.editor.ExtensionMode as EditorMode
import app.editor.EditorScreen as EntryPoint
import app.editor.ImportExportAction as ProgressDialogType
import app.export3.ExportStopReason
import files.exists
import app.editor2.EditorCallbacks
import app.editor2.EditorIOException
import app.interactions.InteractionOnVideoFragment
import app.interactions.InteractionsBottomSheet
import java.lang.ref.WeakReference
import java.util.Deque
import java.util.LinkedList
import java.util.Stack
import kotlin.properties.Delegates
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import app.license.FenriroLicenseManager as LicenseManager
import licensecheck.hasLicense
import video.hasPipAppliedRange
import video.toRecordRange as toVideoRecordRange
import app.media.VideoDetails as VideoRecord
import navigation.openAppSettings
import app.ui.util.popBackStackByTag
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import app.stickers.StickersFragment
import app.text.editor.TextOnVideoFragment
import analytics.Analytics as AnalyticsSender
import app.transitions.VideoTrimmerFragment
import app.extensions.addFragment
import uiutils.attach
import app.extensions.cameraAndAudioPermissions
import app.extensions.visibility as changeVisibility
import app.extensions.hasPermissions
import app.extensions.removeAllFragments
import app.extensions.replaceFragment
import uiutils.replaceWithAnimation
import app.extensions.shouldShowRationale
import app.extensions.showInfoDialog
import app.extensions.showToastRes
import app.extensions.storagePermissions
import app.export.draft.ExportActionHandler as PaywallHelper
import videocreation.R
import app.export.draft.VideoCreationViewModel
import app.export.draft.VideoCreationViewModel.ViewState as ImportState
import app.export.draft.cameraFragment as findCameraFragment
import app.export.draft.currentFragment as findCurrentFragment
import app.export.draft.editorFragment as findEditorFragment
import app.export.draft.previousFragment as findPreviousFragment
import app.export.draft.trimmerFragment as findTrimmerFragment

/**
 * Entry-point Activity of the video editor flow.
 * Depending on the [EntryPoint] it opens the camera, drafts, trimmer, gallery or editor screen.
 */
class VideoCreationActivity : AppCompatActivity(),
    VideoTrimmerFragment.ActionCallback,
    CameraFragment.OnActionCallback, EditorFragment.OnActionCallback, EditorCallbacks,
    EffectActions, TextOverlayListener, OnStickerEffectChangeHandler, DataListener,
    UriBatchListener, DraftConsumer {

    /**
     * Set in initialize from whether a saved bundle existed. When it is true, onStart only reveals
     * the container and does not rerun entry-point handling, because the fragment manager has
     * already recreated the fragments.
     */
    private var wasRestored: Boolean = false

    private val paywallHelper: PaywallHelper by inject()
    private val trimChecker: TrimChecker by inject()
    /**
     * The launching intent must carry this extra, because a missing value fails the non-null cast.
     * createIntent always puts it. All the lazy extras use LazyThreadSafetyMode.NONE, so they are
     * read without synchronisation and are meant to be touched only from the main thread.
     */
    private val entryPoint: EntryPoint by lazy(LazyThreadSafetyMode.NONE) {
        intent.getSerializableExtra(ENTRY_POINT_KEY) as EntryPoint
    }

    /**
     * Null when the intent has no such extra. It is passed unchanged to viewModel.startExport.
     */
    private val additionalExportData: Parcelable? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra<Parcelable>(ADDITIONAL_EXPORT_DATA_KEY) as? Parcelable
    }

    private val audioTrackData: TrackData? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra(AUDIO_TRACK_DATA_KEY)
    }

    /**
     * Each element is cast to Uri. A missing extra yields an empty array, and then
     * handleEditorEntry and handleTrimmerEntry do nothing. createCameraIntent never fills it.
     */
    private val predefinedVideos: Array<Uri> by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableArrayExtra(PREDEFINED_VIDEOS_KEY)?.map { it as Uri }?.toTypedArray()
            ?: arrayOf()
    }

    private val pictureInPictureConfig: PipConfig? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra(PICTURE_IN_PICTURE_CONFIG_KEY)
    }

    private val predefinedDraft: Draft? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra(PREDEFINED_DRAFT_KEY)
    }

    /**
     * Guards loadDraft. onStart calls handleEntryPoint on every return to the foreground, so
     * without this flag the predefined draft would be reopened each time.
     */
    private var draftApplied: Boolean = false

    /**
     * Assigned only in initialize, after the asynchronous license check passes. onStart, onStop
     * and onDestroy therefore test isInitialized before using it.
     */
    private lateinit var viewModel: VideoCreationViewModel

    /**
     * Set by openFragmentsRestored to replay a saved fragment stack. It runs directly, from the
     * restore dialog, or from onRestorePermissionsResult once every requested permission is
     * granted. The default does nothing.
     */
    private var pendingAction: () -> Unit = {}

    /**
     * The five permission launchers are registered as fields because registerForActivityResult
     * must be called before the activity reaches STARTED. Each launcher has its own result
     * handler, so a grant or denial lands in the flow that asked for it.
     */
    private val galleryPermissions = registerForActivityResult(
        RequestMultiplePermissions()
    ) { onGalleryPermissionsResult(it) }

    private val cameraPermissions = registerForActivityResult(
        RequestMultiplePermissions()
    ) { onCameraPermissionsResult(it) }

    /**
     * Used for the entry point's permission set from requiredPermissionsList. A grant continues
     * into handleEntryPoint.
     */
    private val requiredPermissions = registerForActivityResult(
        RequestMultiplePermissions()
    ) { onPermissionsDenialResult(it) }

    /**
     * Used only before an export, for the notification and legacy storage permissions chosen in
     * requestRequiredPermissions.
     */
    private val extraPermissions = registerForActivityResult(
        RequestMultiplePermissions()
    ) { onStoragePermissionsResult(it) }

    /**
     * Used when a restored stack needs permissions that are not yet granted. A grant replays
     * pendingAction, and any denial discards the session.
     */
    private val stackPermissions = registerForActivityResult(
        RequestMultiplePermissions()
    ) { onRestorePermissionsResult(it) }

    // Shows the export or import progress dialog when such a state starts
    private var viewState: ViewState by Delegates.observable<ViewState>(ViewState.Idle) { _, oldState, newState ->
        if (newState is ViewState.ExportVideo && oldState !is ViewState.ExportVideo) {
            showExportDialog()
        }
        // Comparing with the old state means only the first transition opens a dialog.
        // ImportVideo(10) followed by ImportVideo(40) changes the state but does not show the
        // import dialog a second time.
        if (newState is ViewState.ImportVideo && oldState !is ViewState.ImportVideo) {
            showImportDialog()
        }
    }

    /**
     * Kept as a field so that showImportDialog's cancel handler can remove exactly this observer
     * from viewModel.viewState. It is attached only after addUris.
     */
    private val stateObserver = Observer<Event<ImportState>> { onViewStateChanged(it) }

    private val exportObserver = Observer<ExportResult> { onExportResult(it) }

    private lateinit var binding: ActivityVideoCreationBinding

    /**
     * Used as a stack: push adds at the head and pop takes from the head, so the last callback
     * queued runs first. onCloseRequested fills it while the fragment state is saved, and onStart
     * drains it.
     */
    private val pendingCallbacks: Deque<() -> Unit> = LinkedList<() -> Unit>()

    /**
     * Created only when the revoked-license button is wired.
     */
    private val clickThrottler: ClickThrottler by lazy(LazyThreadSafetyMode.NONE) { ClickThrottler() }

    /**
     * The result delivered before the current one. onExportResult compares against it so that
     * onExportStarted fires once per run, on the first Progress after any non-progress result.
     */
    private var lastExportResult: ExportResult = ExportResult.Inactive

    companion object {
        private const val ENTRY_POINT_KEY = "EXTRA_ENTRY_POINT"
        private const val ADDITIONAL_EXPORT_DATA_KEY = "EXTRA_ADDITIONAL_EXPORT_DATA"
        private const val AUDIO_TRACK_DATA_KEY = "EXTRA_AUDIO_TRACK_DATA"
        private const val PREDEFINED_VIDEOS_KEY = "EXTRA_PREDEFINED_VIDEOS"
        private const val PICTURE_IN_PICTURE_CONFIG_KEY = "EXTRA_PICTURE_IN_PICTURE_CONFIG"
        private const val PREDEFINED_DRAFT_KEY = "EXTRA_PREDEFINED_DRAFT"

        /**
         * Private, so outside callers can build intents only through createCameraIntent.
         * entryPoint follows parameters that have defaults, so callers must name it.
         */
        private fun createIntent(
            context: Context,
            additionalExportData: Parcelable? = null,
            audioTrackData: TrackData? = null,
            predefinedVideos: Array<Uri> = arrayOf(),
            pictureInPictureConfig: PipConfig? = null,
            entryPoint: EntryPoint,
            predefinedDraft: Draft? = null
        ): Intent {
            return Intent(context, VideoCreationActivity::class.java).apply {
                putExtra(ADDITIONAL_EXPORT_DATA_KEY, additionalExportData)
                putExtra(AUDIO_TRACK_DATA_KEY, audioTrackData)
                putExtra(PREDEFINED_VIDEOS_KEY, predefinedVideos)
                putExtra(PICTURE_IN_PICTURE_CONFIG_KEY, pictureInPictureConfig)
                putExtra(ENTRY_POINT_KEY, entryPoint)
                putExtra(PREDEFINED_DRAFT_KEY, predefinedDraft)
            }
        }

        /**
         * Produces a CAMERA entry intent with no predefined videos and no predefined draft.
         */
        fun createCameraIntent(
            context: Context,
            pictureInPictureConfig: PipConfig?,
            additionalExportData: Parcelable?,
            audioTrackData: TrackData?
        ): Intent {
            return createIntent(
                context,
                additionalExportData,
                audioTrackData,
                pictureInPictureConfig = pictureInPictureConfig,
                entryPoint = EntryPoint.CAMERA
            )
        }
    }

    /**
     * Local mirror of long-running work, with progress as an integer. Idle is the only state in
     * which onBackPressed acts.
     */
    sealed class ViewState {
        object Idle : ViewState()

        data class ImportVideo(val progress: Int = 0) : ViewState()

        data class ExportVideo(val progress: Int = 0) : ViewState()
    }

    /**
     * The binding is inflated before the license checks so that showRevokedLicense can reveal its
     * view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoCreationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The synchronous check ends the activity at once, before any view model exists.
        if (!hasLicense()) {
            Log.w("VideoCreationActivity", "Your license does not support Video Editor SDK")
            finish()
            return
        }

        // The online validation runs in lifecycleScope. initialize does not start the entry-point
        // flow itself: onStart does that, and it skips everything until the view model exists.
        lifecycleScope.launch {
            val licenseIsOk = LicenseManager.isLicenseValid()
            if (licenseIsOk) {
                initialize(savedInstanceState)
            } else {
                showRevokedLicense()
            }
        }
    }

    /**
     * Checks run in a fixed order. An inactive session shows a closing dialog. Held permissions
     * continue the flow. A rationale-eligible set shows an explanation first. Anything else
     * requests the permissions directly.
     */
    override fun onStart() {
        super.onStart()
        if (!::viewModel.isInitialized) return

        if (!viewModel.isSessionActive()) {
            showNotSupportedDialog()
        } else if (hasPermissions(requiredPermissionsList())) {
            // A restored activity already has its fragments back, so it only needs the container
            // made visible.
            if (wasRestored) showFragmentContainer() else handleEntryPoint()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRationale(
                requiredPermissionsList()
            )
        ) {
            // Confirming re-requests the permissions, and declining finishes the activity.
            supportFragmentManager.showInfoDialog(
                permissionDescription(),
                getString(R.string.permission_dialog_allow),
                onPositive = { requestPermissions() },
                onNegative = { finish() }
            )
        } else {
            requestPermissions()
        }

        // Queued pops run only here, once the fragment manager accepts transactions again. The
        // early return above means they also wait until initialize has run.
        while (pendingCallbacks.isNotEmpty()) {
            pendingCallbacks.pop().invoke()
        }
    }

    override fun onStop() {
        Log.d("VideoCreationActivity", "onStop")
        if (::viewModel.isInitialized) {
            // Hands the current local viewState to the view model on every stop, before the
            // superclass stops.
            viewModel.onViewStateChanged(viewState)
        }
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("VideoCreationActivity", "onDestroy")
        if (::viewModel.isInitialized) {
            viewModel.onDestroy()
        }
    }

    /**
     * Back presses are swallowed while an import or export runs. When popping leaves the back
     * stack empty, for example with only the editor on it, the activity finishes instead of
     * showing an empty container.
     */
    override fun onBackPressed() {
        if (viewState is ViewState.Idle) {
            super.onBackPressed()
            if (supportFragmentManager.backStackEntryCount == 0) {
                finish()
            }
        }
    }

    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {
        // Whatever animations the caller passes, every transition uses the fade-in and fade-out
        // pair.
        super.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Order matters here: the view model must exist before showDialogOnStart reads isPipSupported,
     * and before the observers are attached.
     */
    private fun initialize(state: Bundle?) {
        viewModel = getViewModel()
        attach(this)

        showDialogOnStart { finish() }

        // Fragments that the system recreated without their permissions are dropped. The
        // permission flow in onStart then rebuilds the screen.
        if (!hasPermissions(requiredPermissionsList())) {
            supportFragmentManager.removeAllFragments()
        }

        viewModel.onInitialize()
        observeViewModel()
        logEntryPoint()
        // Recorded last, so that onStart can tell a recreated activity from a fresh launch.
        wasRestored = state != null
    }

    /**
     * Shows a message and runs [action] when the camera is opened with an existing
     * picture-in-picture video that is not supported.
     */
    private fun showDialogOnStart(action: () -> Unit) {
        if (entryPoint == EntryPoint.CAMERA) {
            // For example, a camera launch whose PiP video file exists, on a view model reporting
            // no PiP support, shows the toast and then runs action, which finishes the activity.
            val pipVideoExists = pictureInPictureConfig?.video?.exists() == true
            if (pipVideoExists && !viewModel.isPipSupported) {
                findViewById<FrameLayout>(R.id.videoCreationParentView).context
                    .showToastRes(R.string.pip_not_supported)
                action()
            }
        }
    }

    /**
     * Handles the predefined entry point.
     */
    private fun handleEntryPoint() {
        // Reached from onStart when permissions are held and the activity was not restored, and
        // from onPermissionsDenialResult after a grant. GALLERY does nothing here.
        when (entryPoint) {
            EntryPoint.CAMERA -> checkSavedSession()
            EntryPoint.DRAFTS -> loadDraft()
            EntryPoint.TRIMMER -> handleTrimmerEntry()
            EntryPoint.GALLERY -> handleGalleryEntry()
            EntryPoint.EDITOR -> handleEditorEntry()
            else -> {}
        }
    }

    private fun checkSavedSession() {
        // Runs only when none of the main screens is present, which means a fresh start rather
        // than a return to a running screen.
        if (findCameraFragment() == null
            && findEditorFragment() == null
            && findTrimmerFragment() == null
            && findCurrentFragment() == null
        ) {
            viewModel.discardLastSessionAndCreateNew()

            // Any session dialogs still attached are removed once the last session is discarded.
            supportFragmentManager.fragments.forEach {
                if (it is SessionDialogFragment) {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
            }
        }
    }

    private fun loadDraft() {
        viewModel.updateSessionEntryPoint()

        // The return exits loadDraft, so a predefined draft never falls through to the drafts
        // provider, even after it has been applied.
        predefinedDraft?.let {
            if (!draftApplied) {
                viewModel.openDraft(it)
                draftApplied = true
            }
            return
        }

        val sessionManager = viewModel.draftsContentProvider
        // If the provider needs its own UI, that UI is launched and the container revealed. If it
        // returns content directly, the content is cast to Draft and opened. Other results are
        // ignored.
        when (val session = sessionManager.createRequest(applicationContext, bundleOf())) {
            is UiRequestContract.RequestResult.RequestUi -> {
                sessionManager.launch(WeakReference(this), session.intent) {}
                showFragmentContainer()
            }

            is UiRequestContract.RequestResult.Content -> {
                val loadedDraft = session.content as Draft
                viewModel.openDraft(loadedDraft)
            }

            else -> {}
        }
    }

    private fun checkPendingSession() {
        // Called from openEditor in drafts mode. It only relaunches the provider's UI, and only
        // when the launch carried no predefined draft. Content results are ignored here.
        if (predefinedDraft == null) {
            val sessionManager = viewModel.draftsContentProvider
            val session = sessionManager.createRequest(this, bundleOf())
            if (session is UiRequestContract.RequestResult.RequestUi) {
                sessionManager.launch(WeakReference(this), session.intent) {}
            }
        }
    }

    private fun discardSessionAndOpenCamera() {
        // Passes null, unlike the empty-stack path in openFragmentsRestored, which passes the
        // launch audio track.
        viewModel.clearSessionFiles(null)
        openCameraFragment()
    }

    private fun handleEditorEntry() {
        if (predefinedVideos.isNotEmpty()) openEditorWithRecords()
    }

    private fun handleGalleryEntry() {}

    private fun handleTrimmerEntry() {
        if (predefinedVideos.isNotEmpty()) openTrimmerWithRecords()
    }

    private fun openEditorWithRecords() {
        // Skipped when an editor already exists, since onStart can reach this repeatedly. An empty
        // range list leaves the container hidden.
        if (findEditorFragment() == null) {
            viewModel.buildVideoRecordRanges(predefinedVideos, entryPoint)
                .takeIf { it.isNotEmpty() }
                ?.apply {
                    viewModel.saveRecordRanges(this)

                    openEditor(
                        VideoRangeList(this).run {
                            // saveDrafts is true only on this path. The editor args posted from
                            // camera and trimmer callbacks keep their default.
                            EditorArgs(
                                this,
                                saveDrafts = true,
                                pipApplied = hasPipAppliedRange()
                            )
                        }
                    )

                    showFragmentContainer()
                }
        }
    }

    private fun openTrimmerWithRecords() {
        // The ranges are not saved here. The trimmer reports its result through onTrimmerDone, and
        // that callback stores them.
        if (findTrimmerFragment() == null) {
            viewModel.buildVideoRecordRanges(predefinedVideos, entryPoint)
                .takeIf { it.isNotEmpty() }
                ?.apply {
                    openVideoTrimmer(
                        VideoRangeList(this),
                        audioTrackData
                    )
                    showFragmentContainer()
                }
        }
    }

    /**
     * Start point when CameraFragment fullscreen layout is opened
     */
    private fun openCameraFragment() {
        // The active audio track is set on the view model before the fragment that records against
        // it is created.
        viewModel.setActiveAudioTrack(audioTrackData)

        val fragment = CameraFragment.newInstance(
            audioTrackData,
            pictureInPictureConfig,
            SessionType.NEW_SESSION
        )
        supportFragmentManager.replaceFragment(
            fragment,
            "CameraFragment",
            R.id.videoCreationFragmentContainer,
            true
        )

        // Runs the replace at once, so findCameraFragment sees the camera fragment as soon as this
        // method returns.
        supportFragmentManager.executePendingTransactions()
    }

    private fun requestRequiredPermissions() {
        // For example, with publishing enabled on API 33 the list holds POST_NOTIFICATIONS. A
        // compatible SDK on API 28 adds WRITE_EXTERNAL_STORAGE. On API 30 without publishing the
        // list is empty, and the export starts immediately.
        val permissions = buildList {
            if (viewModel.isPublishEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }

            if (viewModel.isSdkCompatible() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        val required = permissions.toTypedArray()
        if (required.isNotEmpty()) {
            extraPermissions.launch(required)
        } else {
            startExport()
        }
    }

    private fun requestCameraPermissions() {
        cameraPermissions.launch(cameraAndAudioPermissions)
    }

    private fun requestGalleryPermissions() {
        galleryPermissions.launch(storagePermissions)
    }

    /**
     * A drafts entry with no pending drafts asks for no permissions at all. Every entry point
     * other than camera and drafts needs storage.
     */
    private fun requiredPermissionsList(): Array<String> = when (entryPoint) {
        EntryPoint.CAMERA -> cameraAndAudioPermissions
        EntryPoint.DRAFTS -> if (viewModel.hasPendingDrafts) storagePermissions else emptyArray()
        else -> storagePermissions
    }

    private fun requestPermissions() {
        requiredPermissions.launch(requiredPermissionsList())
    }

    private fun permissionDescription(): String = when (entryPoint) {
        EntryPoint.CAMERA -> getString(R.string.permission_camera_description_message)
        EntryPoint.DRAFTS -> getString(R.string.permission_drafts_description_message)
        EntryPoint.TRIMMER -> getString(R.string.permission_trimmer_description_message)
        EntryPoint.GALLERY -> getString(R.string.permission_gallery_description_message)
        EntryPoint.EDITOR -> getString(R.string.permission_editor_description_message)
    }

    private fun showPermissionDenied(permission: Array<String>) {
        // The camera screen is popped first, so it is not left running without its permissions.
        if (findCameraFragment() != null) {
            supportFragmentManager.popBackStackByTag("CameraFragment")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23, or when any denied permission no longer qualifies for a rationale,
            // only the settings route is offered. Either dialog finishes the activity when
            // declined.
            if (permission.all(::shouldShowRequestPermissionRationale)) {
                supportFragmentManager.showInfoDialog(
                    permissionDescription(),
                    getString(R.string.permission_dialog_allow),
                    onPositive = { requestPermissions() },
                    onNegative = { finish() }
                )
                return
            }
        }

        supportFragmentManager.showInfoDialog(
            permissionDescription(),
            getString(R.string.permission_dialog_settings),
            onPositive = { openAppSettings() },
            onNegative = { finish() }
        )
    }

    private fun onGalleryPermissionsResult(results: Map<String, Boolean>) {
        // Granted only if every entry is true. An empty result map counts as granted. Unlike the
        // entry-point flow, a denial here offers settings without finishing.
        val granted = results.values.all { it }
        (findCurrentFragment() as? GalleryPermissionListener)?.onGalleryPermissionResult(granted)
        if (!granted) {
            supportFragmentManager.showInfoDialog(
                getString(R.string.permission_gallery_description_message),
                getString(R.string.permission_dialog_settings),
                onPositive = { openAppSettings() }
            )
        }
    }

    private fun onCameraPermissionsResult(results: Map<String, Boolean>) {
        // Same rule as the gallery result: the current fragment is told only if it implements
        // CameraPermissionListener.
        val granted = results.values.all { it }
        (findCurrentFragment() as? CameraPermissionListener)?.onCameraPermissionResult(granted)
        if (!granted) {
            supportFragmentManager.showInfoDialog(
                getString(R.string.permission_camera_description_message),
                getString(R.string.permission_dialog_settings),
                onPositive = { openAppSettings() }
            )
        }
    }

    private fun onPermissionsDenialResult(results: Map<String, Boolean>) {
        // Only the denied names are passed on. If camera is granted and audio refused, the denial
        // dialog sees just the audio permission.
        if (results.containsValue(false)) {
            showPermissionDenied(results.filter { !it.value }.keys.toTypedArray())
        } else {
            handleEntryPoint()
        }
    }

    private fun onStoragePermissionsResult(results: Map<String, Boolean>) {
        // Only an explicit denial of legacy storage stops the export. A denied notification
        // permission, or a storage key that was never requested and so reads as null, still lets
        // the export start.
        if (results[Manifest.permission.WRITE_EXTERNAL_STORAGE] == false) {
            (findCurrentFragment() as? ExportStateListener)?.onExportStopped(isCanceled = true)
        } else {
            startExport()
        }
    }

    private fun onRestorePermissionsResult(results: Map<String, Boolean>) {
        // Any refusal abandons the restore: the session files are cleared and a new camera session
        // opens.
        if (results.containsValue(false)) {
            discardSessionAndOpenCamera()
        } else {
            pendingAction()
        }
    }

    private fun startExport() {
        viewModel.startExport(additionalExportData)
        // When publishing is enabled, the paywall helper acts right after the export starts.
        // onExportResult calls it again with the final result.
        if (viewModel.isPublishEnabled) {
            paywallHelper.doAction(this)
        }
    }

    private fun observeViewModel() {
        // Editor args reach openEditor only through this observer. postEditorArgs and the view
        // model both feed it.
        viewModel.editorArgsLiveData.observe(this) { event ->
            event?.getContentIfNotHandled()?.let(::openEditor)
        }

        viewModel.exportResultLiveData.observe(this, exportObserver)

        // Each restore event carries the saved stack, whether to skip the confirmation dialog, and
        // the entry point.
        viewModel.sessionManager.getSessionLiveData().observe(this) { event ->
            event?.getContentIfNotHandled()?.let {
                openFragmentsRestored(it.session, it.forceRestore, it.entryPoint)
            }
        }
    }

    private fun observeLoadingState() {
        // Called on every addUris. LiveData ignores an observer that is already registered with
        // the same owner, so repeated calls do not stack observers.
        viewModel.viewState.observe(this, stateObserver)
    }

    private fun onViewStateChanged(event: Event<ImportState>) {
        // Progress updates go into viewState, and the first one opens the import dialog. Success
        // and failure both return to Idle before handling their payload.
        when (val state = event.getContentIfNotHandled()) {
            is ImportState.InProgress -> viewState = ViewState.ImportVideo(state.progress)

            is ImportState.Success -> {
                viewState = ViewState.Idle
                handleVideoRanges(state.videoRangeList)
            }

            is ImportState.Failure -> {
                viewState = ViewState.Idle
                handleError(state)
            }

            else -> {}
        }
    }

    private fun onExportResult(result: ExportResult) {
        val exportFragment = findCurrentFragment() as? ExportStateListener
        // The state is captured before this result changes it, so notifyExportStopped reacts only
        // if an export was running. For example, Progress(40) followed by Error calls
        // onExportStopped, while an Inactive result that arrives while Idle does not.
        val state = viewState
        val notifyExportStopped = {
            if (state is ViewState.ExportVideo) {
                exportFragment?.onExportStopped()
            }
        }

        when (result) {
            is ExportResult.Progress -> {
                viewState = ViewState.ExportVideo(result.percent)
                // Fires once per run. Progress(10) then Progress(20) calls onExportStarted only
                // for the first of the two.
                if (lastExportResult !is ExportResult.Progress) {
                    exportFragment?.onExportStarted()
                }
            }

            is ExportResult.Success -> {
                viewState = ViewState.Idle
                paywallHelper.doAction(this, result)
                // A success is acted on only if this activity saw the export running. The view
                // model then decides whether to finish the activity or return the user to editing.
                if (state is ViewState.ExportVideo) {
                    if (viewModel.shouldFinishAfterExport(result)) {
                        Log.d("VideoCreationActivity", "Export completed successfully - finish")
                        finish()
                    } else {
                        Log.d("VideoCreationActivity", "Export completed successfully - proceed editing")
                        exportFragment?.onExportFinished()
                    }
                }
            }

            is ExportResult.Error -> {
                viewState = ViewState.Idle
                findViewById<FrameLayout>(R.id.videoCreationParentView).context
                    .showToastRes(result.type.messageResId)
                notifyExportStopped()
            }

            is ExportResult.Stopped -> {
                viewState = ViewState.Idle
                notifyExportStopped()
                // Only an interruption offers a retry dialog, and its positive action calls
                // startExport again.
                if (result.reason == ExportStopReason.INTERRUPT) {
                    showExportInterruptedDialog()
                }
            }

            is ExportResult.Inactive -> {
                viewState = ViewState.Idle
                notifyExportStopped()
            }
        }

        lastExportResult = result
    }

    private fun postEditorArgs(args: EditorArgs) {
        // Assigning value requires the main thread, as LiveData setValue does. The observer in
        // observeViewModel then opens the editor.
        viewModel.editorArgsLiveData.value = Event(args)
    }

    private fun addUris(uris: List<Uri>) {
        // Import progress and results are observed only from this point, through stateObserver.
        viewModel.processSelectedResources(uris)
        observeLoadingState()
    }

    private fun checkTrimLimit(listOfVideoRecords: List<VideoRecordRange>): Boolean {
        // Returns false when the source URIs fail the access check. handleVideoRanges then skips
        // the trimmer.
        return trimChecker.checkMediaAccess(this, viewModel.getSourceUris(listOfVideoRecords))
    }

    private fun showStickersDialog() {
        StickersFragment.create()
            .show(supportFragmentManager, "EditorStickersDialog")
    }

    private fun showExportDialog() {
        // The blur behind the dialog is shown together with it. Cancelling the dialog asks the
        // view model to stop the export with the CANCEL reason.
        findViewById<BlurView>(R.id.videoCreationBlurView).changeVisibility(true)
        viewModel.loadingDialogProvider.show(supportFragmentManager, ProgressDialogType.EXPORT) {
            viewModel.stopExport(ExportStopReason.CANCEL)
        }
    }

    private fun showDialog(
        type: Alert,
        isCancelable: Boolean = false,
        onPositive: () -> Unit = {},
        onNegative: () -> Unit = {},
        onDismiss: () -> Unit = {}
    ) {
        viewModel.alertShower.show(
            WeakReference(this),
            supportFragmentManager,
            type,
            isCancelable,
            onPositive,
            onNegative,
            onDismiss
        )
    }

    /**
     * The progress bar is hidden whenever the container is shown.
     */
    private fun showFragmentContainer() {
        setProgressVisible(false)
        findViewById<FragmentContainerView>(R.id.videoCreationFragmentContainer).isVisible = true
    }

    private fun setProgressVisible(visible: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).isVisible = visible
    }

    private fun showImportDialog() {
        findViewById<BlurView>(R.id.videoCreationBlurView).changeVisibility(true)
        viewModel.loadingDialogProvider.show(supportFragmentManager, ProgressDialogType.IMPORT) {
            // On cancel, the view model is told the import was cancelled and stateObserver is
            // detached. Later import events are then ignored until the next addUris observes
            // again.
            viewModel.postViewState(cancelled = true)
            viewModel.viewState.removeObserver(stateObserver)
        }
    }

    private fun showImportFailedDialog() {
        viewModel.alertShower.show(
            WeakReference(this),
            supportFragmentManager,
            EditorAlertType.IMPORT_FAILED,
            doOnPositive = { addUris(viewModel.getVideoUris()) }
        )
    }

    private fun showRevokedLicense() {
        // The only way out of the revoked-license screen is this throttled button, which finishes
        // the activity.
        binding.revokedLicenseParentView.root.isVisible = true
        binding.revokedLicenseParentView.revokedLicenseButton.throttleClick(clickThrottler) {
            finish()
        }
    }

    private fun showNotSupportedDialog() {
        // Both buttons finish the activity, because the flow cannot continue without an active
        // session.
        supportFragmentManager.showInfoDialog(
            getString(R.string.not_supported_dialog_description),
            getString(R.string.not_supported_dialog_close),
            onPositive = ::finish,
            onNegative = ::finish
        )
    }

    private fun showExportInterruptedDialog() {
        viewModel.alertShower.show(
            WeakReference(this),
            supportFragmentManager,
            EditorAlertType.EXPORT_INTERRUPTED,
            doOnPositive = { startExport() }
        )
    }

    private fun showExtendedCoverFragment() {
        // The cover picker reports its choice through onSourceSelected, which leads on to the
        // export.
        supportFragmentManager.replaceFragment(
            ExtendedCoverImageFragment.create(),
            "ExtendedCoverImageFragment",
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    fun openEditor(args: EditorArgs) {
        val editor = EditorFragment.newInstance(args)

        // In drafts mode the whole back stack is cleared first. The editor is then the only entry,
        // so pressing back from it finishes the activity.
        if (viewModel.sessionManager.isDrafts) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            checkPendingSession()
        }

        supportFragmentManager.replaceFragment(
            editor,
            "EditorFragment",
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    private fun openInteractionFragment(effect: FenneNor.InteractionEffect? = null) {
        // Added rather than replaced, so the editor stays underneath. A null effect passes a null
        // uuid.
        supportFragmentManager.addFragment(
            InteractionOnVideoFragment.newInstance(effect?.uuid),
            "InteractionOnVideoFragment",
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    private fun openTextOnVideoFragment(effect: FenneNor.TextEffect?) {
        val fragment = TextOnVideoFragment.newInstance()
        // The effect is set after creation, and null means a new text is being made.
        fragment.effect = effect

        supportFragmentManager.addFragment(
            fragment,
            "TextOnVideoFragment",
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    private fun openVideoTrimmer(records: VideoRangeList, audioTrack: TrackData?, extra: AspectSettings? = null) {
        supportFragmentManager.replaceWithAnimation(
            VideoTrimmerFragment.newInstance(records, audioTrack, false, extra),
            "VideoTrimmerFragment",
            R.id.videoCreationFragmentContainer,
            true,
            true
        )
    }

    private fun openFragmentsRestored(
        stack: Stack<RestorableFragment>,
        force: Boolean,
        entryPoint: EntryPoint
    ) {
        // An empty saved stack means there is nothing to restore. The session is reset, using the
        // launch audio track, and the camera opens.
        if (stack.empty()) {
            viewModel.clearSessionFiles(audioTrackData)
            openCameraFragment()
            return
        }

        // The needed permissions are the union over the stack, with camera and audio for a camera
        // screen and storage for everything else, minus those already granted. For example, a
        // stack of camera and editor with camera already granted requests only storage.
        val permissions = stack.map {
            if (it is CameraFragment) cameraAndAudioPermissions.toList() else storagePermissions.toList()
        }.flatten().toSet().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // Fragments are replaced in stack iteration order, each added to the back stack under its
        // simple class name, so the last one ends up visible.
        pendingAction = {
            stack.forEach { fragment ->
                supportFragmentManager.replaceFragment(
                    fragment,
                    fragment.javaClass.simpleName,
                    R.id.videoCreationFragmentContainer,
                    true
                )
            }
            showFragmentContainer()
        }
        val launchPermissionRequest = { stackPermissions.launch(permissions.toTypedArray()) }
        val action = if (permissions.isEmpty()) pendingAction else launchPermissionRequest

        // A forced restore replays the stack immediately, without the dialog or a permission
        // request. Otherwise, dismissing or declining the dialog discards the session.
        if (force) {
            pendingAction()
        } else {
            showDialog(
                AlertType.RESTORE,
                onPositive = action,
                onNegative = { discardSessionAndOpenCamera() },
                onDismiss = { discardSessionAndOpenCamera() }
            )
        }
    }

    private fun handleError(error: ImportState.Failure) {
        // A failure with a cause shows a toast, with an I/O-specific message for
        // EditorIOException. A failure with no cause shows the retry dialog unless it was
        // cancelled, and a cancelled failure stays silent.
        if (error.cause != null) {
            val message = if (error.cause is EditorIOException) {
                R.string.import_error_io
            } else {
                R.string.import_error
            }

            findViewById<FrameLayout>(R.id.videoCreationParentView).context.showToastRes(message)
        } else if (!error.isCancelled) {
            showImportFailedDialog()
        }

        // After the message, the session helper or the open trimmer is reset to match the current
        // session type.
        when (viewModel.getSessionType()) {
            MediaRequestMode.NORMAL -> viewModel.resetSessionHelper()
            MediaRequestMode.ADD_TO_TRIMMER -> findTrimmerFragment()?.reset()
            else -> {}
        }
    }

    private fun handleVideoRanges(records: VideoRangeList) {
        // An empty list does nothing. In normal mode the trimmer opens only if the access check
        // passes. In add-to-trimmer mode the videos are appended to the trimmer already open.
        if (records.data.isNotEmpty()) {
            when (viewModel.getSessionType()) {
                MediaRequestMode.NORMAL -> if (checkTrimLimit(records.data))
                    openVideoTrimmer(
                        records,
                        viewModel.trackData
                    )

                MediaRequestMode.ADD_TO_TRIMMER -> findTrimmerFragment()
                    ?.addVideos(records.data)

                else -> return
            }
        }
    }

    private fun logEntryPoint() {
        AnalyticsSender.sendEvent(AnalyticsEvent.VideoEditorOpened(entryPoint))
    }

    override fun onEditorOpenEffects(videoRanges: VideoRangeList) {
        // The music editor launcher places its screen in the same fragment container.
        viewModel.musicEditorLauncher.showTrimmer(
            R.id.videoCreationFragmentContainer,
            WeakReference(this),
            videoRanges
        )
    }

    override fun onEditorClosed() {
        // Goes through onBackPressed, so it is ignored while an import or export runs.
        onBackPressed()
    }

    override fun onEditorOpenBlur(videoRanges: VideoRangeList, effect: FenneNor.BlurEffect?) {
        // This replaces the editor and adds to the back stack, so pressing back returns to it.
        supportFragmentManager.replaceFragment(
            BlurEffectEditorFragment.newInstance(videoRanges, effect?.uuid),
            "BlurEditorFragment",
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    override fun onEditorAdjustClips(
        videoRanges: VideoRangeList,
        audioTrack: TrackData?,
        extra: AspectSettings
    ) {
        // The editor's aspect settings travel to the trimmer as its extra argument.
        openVideoTrimmer(videoRanges, audioTrack, extra)
    }

    override fun onEditorEditFenneNor(effect: FenneNor.InteractionEffect) {
        openInteractionFragment(effect)
    }

    override fun onAddInteraction() {
        openInteractionFragment()
    }

    // the screen before the editor is the one the videos were picked on
    override fun onEditorChangeVideo() = onBackPressed()

    override fun onEditorActionEvent() {
        InteractionsBottomSheet.newInstance()
            .show(supportFragmentManager, "EditorInteractionsDialog")
    }

    /**
     * Extending clears the session files and hands off to the paywall helper. Otherwise the editor
     * mode decides: EXTENDED picks a cover first, which reaches onSourceSelected, and NONE goes
     * straight to the export permissions. A non-null draft is exported in either case.
     */
    override fun onEditorSaved(extend: Boolean, draft: Draft?) {
        if (extend) {
            viewModel.clearSessionFiles(null)
            paywallHelper.doAction(this)
        } else {
            when (viewModel.getEditorMode()) {
                EditorMode.EXTENDED -> showExtendedCoverFragment()
                EditorMode.NONE -> requestRequiredPermissions()
                else -> {}
            }
        }

        draft?.let { viewModel.exportDraft(this, it) }
    }

    override fun onEffectSelected(effect: FenneNor.TextEffect) {
        // The call goes to the last fragment in the manager's list that implements the listener.
        // The activity is not in its own fragment list, so the call cannot come back to this
        // method.
        supportFragmentManager.fragments.filterIsInstance<TextOverlayListener>().lastOrNull()?.onEffectSelected(effect)
    }

    override fun onEffectDeselected(effect: FenneNor.TextEffect) {
        supportFragmentManager.fragments.filterIsInstance<TextOverlayListener>().lastOrNull()?.onEffectDeselected(effect)
    }

    override fun onOverlayDismissed() {
        (findPreviousFragment() as? RestorableFragment)?.onInsetsApplied()
    }

    override fun onTextAppearanceChanged(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        alignment: Float
    ) {
        supportFragmentManager.fragments.filterIsInstance<TextOverlayListener>().lastOrNull()
            ?.onTextAppearanceChanged(bitmap, appearanceParams, alignment)
    }

    // The sticker picked in the sheet showStickersDialog opens goes to the object editor that asked for it.
    override fun onStickerSelected(params: StickerParams) {
        // The view model is obtained on the activity's scope, not on a fragment's.
        getViewModel<FenneNorEditorViewModel>().addStickerEffect(params)
    }

    override fun onAddVideosFinished() {
        onBackPressed()
    }

    override fun applyEffect(type: KClass<out FenneNor>, effect: FenneNor?) {
        // Text opens the text overlay with the effect cast to a text effect, or with null.
        // Stickers open the picker sheet. Interaction effects and any other types do nothing here.
        when (type) {
            FenneNor.TextEffect::class -> openTextOnVideoFragment(effect as? FenneNor.TextEffect)
            FenneNor.StickerEffect::class -> showStickersDialog()
            FenneNor.InteractionEffect::class -> {}
        }
    }

    override fun onSourceSelected(coverUri: Uri) {
        // When the export config is null, the cover URI is dropped, but the export is still
        // requested.
        viewModel.exportParamsHolder.config?.coverUri = coverUri
        requestRequiredPermissions()
    }

    fun onShowProgress(visible: Boolean) {
        setProgressVisible(visible)
    }

    override fun onRecordingActiveChanged(keep: Boolean) {
        // Keeps the screen on only while recording is active.
        if (keep) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onCameraReadyChanged(isReady: Boolean) {
        // The progress bar is shown until the camera reports it is ready.
        setProgressVisible(!isReady)
    }

    override fun onViewReady() {
        showFragmentContainer()
    }

    override fun showEffectPicker(fragment: Fragment, tag: String) {
        supportFragmentManager.replaceFragment(
            fragment,
            tag,
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    override fun onCloseRequested() {
        // The trimmer is never closed this way. Without a current fragment or tag, nothing
        // happens.
        if (findCurrentFragment() !is VideoTrimmerFragment) {
            val tag = findCurrentFragment()?.tag ?: return
            // Popping after the state is saved would throw an IllegalStateException, so the pop is
            // queued for onStart instead.
            if (!supportFragmentManager.isStateSaved) {
                supportFragmentManager.popBackStackByTag(tag)
            } else {
                // Popping is postponed until onStart when the state is already saved
                pendingCallbacks.push { supportFragmentManager.popBackStackByTag(tag) }
            }
        }
    }

    override fun onDataChanged(params: DataParams) {
        supportFragmentManager.fragments.filterIsInstance<DataListener>().lastOrNull()?.onDataChanged(params)
    }

    override fun onUrisBatchSelected(mode: MediaRequestMode, uris: List<Uri>) {
        // The mode is stored before dispatch. In normal mode an empty pick goes back. In
        // add-to-trimmer mode an empty pick closes the picker unless the trimmer is on top.
        viewModel.setEditorMode(mode)
        when (mode) {
            MediaRequestMode.NORMAL -> if (uris.isNotEmpty()) addUris(uris) else onBackPressed()

            MediaRequestMode.ADD_TO_TRIMMER -> if (uris.isNotEmpty()) addUris(uris) else {
                if (findCurrentFragment() !is VideoTrimmerFragment) {
                    findCurrentFragment()?.tag?.let { supportFragmentManager.popBackStackByTag(it) }
                }
            }

            MediaRequestMode.FEATURE_BACKGROUND -> {
                // The picker is closed unless the camera is already on top. Only the last URI is
                // used, so a pick of three URIs gives the camera the third one.
                if (findCurrentFragment() !is CameraFragment) {
                    findCurrentFragment()?.tag?.let { supportFragmentManager.popBackStackByTag(it) }
                }

                if (uris.isNotEmpty()) {
                    findCameraFragment()?.handleGalleryUri(uris.last())
                }
            }

            else -> {}
        }
    }

    override fun onVideoRecordsReady(videos: List<VideoRecord>, data: TrackData?) {
        // The ranges are saved, the raw videos are registered as resources, and the editor opens
        // through live data with the default saveDrafts.
        val ranges = videos.map { it.toVideoRecordRange() }
        viewModel.saveRecordRanges(ranges)
        viewModel.addResources(videos, data)

        postEditorArgs(
            VideoRangeList(ranges).run {
                EditorArgs(
                    this,
                    pipApplied = hasPipAppliedRange()
                )
            }
        )
    }

    override fun onTrimmerDone(videoRanges: List<VideoRecordRange>, data: TrackData?) {
        // The trimmed ranges and audio data are stored before the editor args are posted.
        viewModel.addRecordRanges(videoRanges, data)

        postEditorArgs(
            VideoRangeList(videoRanges).run {
                EditorArgs(
                    this,
                    pipApplied = hasPipAppliedRange()
                )
            }
        )
    }

    override fun onVideoRecordsSelected(videos: List<VideoRecord>, data: TrackData?) {
        // Selected videos go straight to the trimmer and are not stored, because onTrimmerDone
        // stores them.
        val ranges = videos.map { it.toVideoRecordRange() }
        openVideoTrimmer(VideoRangeList(ranges), data)
    }

    override fun onAction() {
        // The explanation dialog has no negative action, so dismissing it leaves the camera
        // without a new request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRationale(cameraAndAudioPermissions)) {
            supportFragmentManager.showInfoDialog(
                getString(R.string.permission_camera_description_message),
                getString(R.string.permission_dialog_allow),
                onPositive = { requestCameraPermissions() }
            )
        } else {
            requestCameraPermissions()
        }
    }

    /**
     * Shares the storage permission flow with requestStoragePermission.
     */
    override fun onAction2() = requestStoragePermission()

    override fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRationale(storagePermissions)) {
            supportFragmentManager.showInfoDialog(
                getString(R.string.permission_gallery_description_message),
                getString(R.string.permission_dialog_allow),
                onPositive = { requestGalleryPermissions() }
            )
        } else {
            requestGalleryPermissions()
        }
    }

    override fun consume(selectedDraft: Draft) {
        // The progress bar is shown and the back stack cleared, so the draft's screens replace
        // whatever was open.
        setProgressVisible(true)
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        viewModel.openDraft(selectedDraft)
    }

    override fun onTrimmerCancel() {
        // Goes through onBackPressed, so it is ignored while an import or export runs.
        onBackPressed()
    }
}
