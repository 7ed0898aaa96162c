package app.editor

/** Role of a user: author or watcher. */
enum class ViewerRole { AUTHOR, WATCHER }
