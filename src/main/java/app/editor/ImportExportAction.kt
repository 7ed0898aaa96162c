package app.editor

import androidx.annotation.StringRes
import resources.StringIds

/**
 * Actions performed during draft import/export.
 *
 * @param titleResId title resource id
 * @param descriptionResId description resource id
 */
enum class ImportExportAction(
    @StringRes val titleResId: Int,
    @StringRes val descriptionResId: Int,
) {
    /**
     * Each action pairs a title string resource with a description string resource.
     */
    IMPORT(
        titleResId = StringIds.importTitle,
        descriptionResId = StringIds.importDescription,
    ),
    EXPORT(
        titleResId = StringIds.exportTitle,
        descriptionResId = StringIds.exportDescription,
    ),
    /**
     * Draft export has its own title and description, separate from EXPORT.
     */
    EXPORT_DRAFT(
        titleResId = StringIds.exportDraftTitle,
        descriptionResId = StringIds.exportDraftDescription,
    );
}
