package app.ui

import app.R

// Styles reached through this holder: each member is the app.R field it names.
object ColorIds {
    const val effectTitle = R.style.effectTitle
    const val effectTitleActive = R.style.effectTitleActive
    const val EditorSearchCancelButtonStyle = R.style.EditorSearchCancelButtonStyle
}
