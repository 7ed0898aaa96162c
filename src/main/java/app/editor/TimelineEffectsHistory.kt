/*
 * Keeps coloured spans on a timeline and an undo stack of span lists. startEffect opens a
 * zero-length span, splitting any span it lands in. updateCurrentEffect then stretches that span
 * forward, shifting or dropping the spans it overruns, and edits the caller's list in place.
 */
package app.editor

import java.util.Stack

class TimelineEffectsHistory {
    private var currentEffect = TimeLineEntryPosition(0f, 1f, -1)
    var effectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()

    // Splits the first entry that spans the position into two entries
    private fun splitEffectAt(
        position: Float,
        effectsList: ArrayList<TimeLineEntryPosition>
    ) {
        // The comparisons are strict, so a position on a boundary splits nothing. At 0.5, entry
        // 0.2..0.8 becomes 0.2..0.5 and 0.5..0.8, both appended at the end. Returning right after
        // the edit stops the loop from continuing over the changed list.
        effectsList.forEach {
            if (it.startPosition < position && it.endPosition > position) {
                effectsList.add(TimeLineEntryPosition(it.startPosition, position, it.colorInt))
                effectsList.add(TimeLineEntryPosition(position, it.endPosition, it.colorInt))
                effectsList.remove(it)
                return
            }
        }
    }

    private fun trimOverlapping(
        newTimeEffect: TimeLineEntryPosition,
        effectsList: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        // Iterates over a copy so that removing entries is allowed. Only entries starting at or
        // after the new span's start change, which relies on startEffect having split there. For
        // example, new span 0.3..0.6 moves entry 0.5..0.9 to 0.6..0.9.
        ArrayList(effectsList).forEach {
            if (newTimeEffect.endPosition > it.startPosition
                && newTimeEffect.startPosition <= it.startPosition
                && it != newTimeEffect
            ) {
                it.startPosition = newTimeEffect.endPosition
            }

            // Uses the shifted start; new 0.3..0.6 removes entry 0.4..0.5, and every covered entry
            // is removed.
            if (newTimeEffect.startPosition <= it.startPosition
                && newTimeEffect.endPosition >= it.endPosition
                && it != newTimeEffect
            ) {
                effectsList.remove(it)
            }
        }
        return effectsList
    }

    fun startEffect(
        percentagePosition: Float,
        newColor: Int,
        effectsList: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        val position = percentagePosition
        val color = newColor
        currentEffect = TimeLineEntryPosition(position, position, color)
        splitEffectAt(position, effectsList)
        effectsList.add(currentEffect)
        return effectsList
    }

    fun updateCurrentEffect(
        percentagePosition: Float,
        effectsList: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        val position = percentagePosition
        // Only forward growth counts. currentEffect is the same object that sits in the list, so
        // this edit shows there directly.
        if (position > currentEffect.endPosition) {
            currentEffect.endPosition = position
            return trimOverlapping(currentEffect, effectsList)
        }
        return effectsList
    }

    /**
     * Stores the list itself, not a copy, so later in-place edits to it also change this snapshot.
     */
    fun pushHistory(effectsList: ArrayList<TimeLineEntryPosition>) {
        effectsHistoryStack.push(effectsList)
    }

    fun peekEffects(): ArrayList<TimeLineEntryPosition> {
        return if (effectsHistoryStack.isNotEmpty()) effectsHistoryStack.peek() else arrayListOf()
    }

    /**
     * Returns the state before the last push. With A then B pushed, undo gives A, and a second
     * undo gives an empty list.
     */
    fun undo(): ArrayList<TimeLineEntryPosition> {
        if (effectsHistoryStack.isNotEmpty()) {
            effectsHistoryStack.pop()
        }
        return peekEffects()
    }
}
