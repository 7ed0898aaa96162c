package app.editor

/** True when this is the Drafts screen. */
val EditorScreen.isDrafts: Boolean get() = this == EditorScreen.DRAFTS
