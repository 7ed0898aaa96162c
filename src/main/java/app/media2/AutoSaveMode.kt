package app.media2

/**
 * Constants carry no data, so the name and ordinal are the only identity a stored value has.
 */
enum class AutoSaveMode {
    /**
     * Disables all auto save actions.
     */
    DISABLED,

    /**
     * Enables the save of the edited media automatically.
     */
    ENABLED_SAVE_BY_DEFAULT,

    /**
     * Enables the asking of the user as to whether to
     * save the edited media automatically.
     */
    ENABLED_ASK_TO_SAVE,

    /**
     * Enables the asking of the user as to whether to
     * save the edited media automatically if the media
     * has not yet been exported.
     */
    ENABLED_ASK_IF_SAVE_NOT_EXPORT,
}
