package app.android

/**
 * Overlap of two inclusive ranges, e.g. 1..5 and 3..9 give 3..5; disjoint ones give EMPTY.
 */
infix fun /* app.android. */LongRange.intersectRange(other: LongRange): LongRange = when {
    endInclusive < other.start || start > other.endInclusive -> LongRange.EMPTY
    else -> start.coerceAtLeast(other.start)..endInclusive.coerceAtMost(other.endInclusive)
}

/**
 * Sorts the items by [selector]. If [order] is set, items whose key is in [order]
 * come first in that order, followed by the remaining items sorted by [selector].
 */
fun <T> /* app.android. */Iterable<T>.sortByOrder(
    order: List<String>,
    selector: (T) -> String
): List<T> {
    val sortFunction = compareBy(selector)
    return when {
        order.isEmpty() -> sortedWith(sortFunction)
        else -> ArrayList<T>().apply {
            // Only the first item per listed key is placed first; keys with no item are skipped.
            order.forEach { name ->
                this@sortByOrder.find { selector(it) == name }?.let { add(it) }
            }
            // All items are appended sorted; distinctBy keeps each key's first occurrence, also
            // dropping items sharing a key.
            addAll(this@sortByOrder.sortedWith(sortFunction))
        }.distinctBy(selector) // removes items with keys that were already added
    }
}
