package com.fenriro.sdk.cameraui.session

/**
 * Whether the camera opens a new session or one restored from the last draft.
 */
enum class CameraSessionType { NEW_SESSION, RESTORED_SESSION }
