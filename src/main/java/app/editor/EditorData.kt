package app.editor

/**
 * What another screen hands back to the editor when the data it edits has changed
 * ([app.effects.DataListener]; the editor fragment's `EffectParams`, the activity's `DataParams`).
 * Its listeners read no members of it: the editor saves its session on each change.
 */
class EditorData
