/*
 * Deep-copies lists and stacks of timeline positions through each item's copy(), so edits to a
 * copy leave the source untouched. The file also has small set and array helpers.
 */
package app.ui.util

import app.editor.TimeLineEntryPosition as TimelineEntryPosition
import java.util.Stack

fun ArrayList<TimelineEntryPosition>.copyItems() = ArrayList<TimelineEntryPosition>().also { copy ->
    forEach { copy.add(it.copy()) }
}

fun List<ArrayList<TimelineEntryPosition>>.copyNestedItems(): List<ArrayList<TimelineEntryPosition>> =
    ArrayList<ArrayList<TimelineEntryPosition>>().also { copy ->
        forEach { copy.add(it.copyItems()) }
    }

/**
 * Stack iteration runs bottom to top, so the copy keeps the same order.
 */
fun Stack<ArrayList<TimelineEntryPosition>>.copyStack() = toMutableList()
    .copyNestedItems()
    .toStack()

// Conditionally augment an array only if [condition] is true
fun <T> Array<T>.plusIf(condition: Boolean, vararg elements: T) =
    if (condition) plus(elements) else this

/**
 * Removing first lets add re-insert the element, so in an insertion-ordered set it ends up last;
 * an absent element is simply appended.
 */
fun <T> MutableSet<T>.moveToEnd(elem: T) {
    remove(elem)
    add(elem)
}

/**
 * The last list element becomes the top of the stack.
 */
fun <T> List<ArrayList<T>>.toStack() = Stack<ArrayList<T>>()
    .also { it.addAll(this) }
