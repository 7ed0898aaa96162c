/*
 * Opens and closes a single loading dialog tagged "EditorLoadingScreen", keeping it in a weak
 * reference so this manager does not hold it alive. show does nothing while a fragment with that
 * tag is present.
 */
package app.loading

import androidx.fragment.app.FragmentManager
import app.editor.ImportExportAction
import java.lang.ref.WeakReference

class LoadingScreenManager : LoadingScreenApi {

  private var dialogRef: WeakReference<LoadingScreenDialog>? = null

  override fun show(
    fragmentManager: FragmentManager,
    loadingType: ImportExportAction,
    doOnCancel: () -> Unit
  ) {
    if (fragmentManager.findFragmentByTag("EditorLoadingScreen") == null) {
      dialogRef = WeakReference(LoadingScreenDialog.newInstance(loadingType))

      dialogRef?.get()?.apply {
        onCancel = doOnCancel
        show(fragmentManager, "EditorLoadingScreen")
      }
    }
  }

  override fun setProgress(progress: Int) {
    val dialogFragment = dialogRef?.get() ?: return
    // Values are clamped, so 150 becomes 100 and -5 becomes 0; with no live dialog the value is
    // dropped.
    dialogFragment.setProgressValue(progress.coerceIn(0, 100))
  }

  override fun dismiss(fragmentManager: FragmentManager) {
    // Runs if either the reference or the tagged fragment exists, but only the referenced dialog
    // is dismissed.
    if (dialogRef?.get() != null || fragmentManager.findFragmentByTag("EditorLoadingScreen") != null) {
      dialogRef?.get()?.dismiss()
      dialogRef = null
    }
  }
}
