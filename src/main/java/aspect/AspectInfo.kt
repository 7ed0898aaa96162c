package aspect

/**
 * Why a timeline editor can't add an effect at the playhead (too little time left, no free line,
 * too many effects). A timeline view model reports it as its `currentAspect` and posts it to the
 * screen as an event; each editor declares its own cases.
 */
interface AspectInfo
