package resources

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object StringIds {
    const val importTitle = R.string.importTitle
    const val importDescription = R.string.importDescription
    const val exportTitle = R.string.exportTitle
    const val exportDescription = R.string.exportDescription
    const val exportDraftTitle = R.string.exportDraftTitle
    const val exportDraftDescription = R.string.exportDraftDescription
}
