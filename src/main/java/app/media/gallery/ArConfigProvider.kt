package app.media.gallery

/**
 * The camera's AR setup (its config and effect handler) as handed to the screens that need it;
 * callers take it as a whole and read nothing through this type.
 */
interface ArConfigProvider
