package app.editor

/** True when this is the Drafts screen. */
fun EditorScreen.isDrafts() : Boolean = this == EditorScreen.DRAFTS
