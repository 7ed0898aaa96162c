package app.ui

/**
 * Marks a host screen that shows the active audio track: the audio browser it opens then shows
 * that track too.
 */
interface ActiveTrackObserver
