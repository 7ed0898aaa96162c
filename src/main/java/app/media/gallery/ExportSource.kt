package app.media.gallery

/**
 * What an export session is built from (the editor's session, drafts and effects); its
 * implementers only hold those collaborators.
 */
interface ExportSource
