/*
 * Creates an Android View for a given Context on request.
 */
package app.media.gallery

import android.content.Context
import android.view.View

interface ViewFactory {
    fun createView(context: Context): View
}
