package app.loading

import androidx.fragment.app.FragmentManager
import app.editor.ImportExportAction

/**
 * A common API for managing editor loading popup state
 */
interface LoadingScreenApi {

  /**
   * Show a loading popup
   */
  fun show(
    fragmentManager: FragmentManager,
    loadingType: ImportExportAction,
    doOnCancel: () -> Unit
  )

  /**
   * Set the progress on already shown loading popup
   */
  fun setProgress(progress: Int)

  /**
   * Dismiss an opened loading popup
   */
  fun dismiss(fragmentManager: FragmentManager)

}
