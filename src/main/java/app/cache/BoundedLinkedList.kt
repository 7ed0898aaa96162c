/*
 * Each add appends the element, then drops the head element if size now exceeds limit, so a list
 * filled only through add never holds more than limit items.
 */
package app.cache

import java.util.LinkedList

class BoundedLinkedList<E>(private val limit: Int) : LinkedList<E>() {

    init {
        check(limit > 0)
    }

    override fun add(element: E): Boolean {
        super.add(element)
        if (size > limit) {
            removeFirst()
        }

        return true
    }


}
