/*
 * Sealed root of the media events, such as callback and surface events.
 */
package com.fenriro.sdk.ve.media

sealed class MediaEvent
