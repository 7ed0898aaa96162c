/*
 * A session task holding a fresh SessionState. Its onExecute is called once from init and does
 * nothing.
 */
package app.session

import app.media.gallery.CacheFileProvider
import session.SessionTask

class SessionController(sessionParamsProvider: CacheFileProvider) : SessionTask<SessionState>(sessionParamsProvider) {
    private val sessionState = SessionState()

    init {
       onExecute()
    }

    override fun onExecute() {}

}
