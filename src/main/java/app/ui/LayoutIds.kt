package app.ui

import app.R

// Layouts reached through this holder: each member is the app.R field it names.
object LayoutIds {
    const val alertDialog = R.layout.alert_dialog
    const val checkableEffectView = R.layout.checkable_effect_view
    const val view_editor_search = R.layout.view_editor_search
    const val alert = R.layout.alert
}
