/*
 * Java callers reach this as DayLabelFormatterFactory.create(), which returns a new
 * DraftNameFormatter.
 */
@file:JvmName("DayLabelFormatterFactory")

package app.editor

fun create(): DayLabelFormatter {
    return DraftNameFormatter()
}
