package app.session

/**
 * What the camera session task keeps of the session file; it reads nothing yet.
 */
class SessionState
