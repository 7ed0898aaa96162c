/*
 * Orders effect params by their creation timestamp, so sorting puts the oldest first.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams

class CreationTimeComparator : Comparator<SerializableFenneNorParams> {
    override fun compare(o1: SerializableFenneNorParams, o2: SerializableFenneNorParams): Int =
        compareValues(o1.creationTimestampMs, o2.creationTimestampMs)
}
