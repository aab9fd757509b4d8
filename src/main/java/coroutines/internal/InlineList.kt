package coroutines.internal

import java.util.ArrayList

/*
 * Compact storage of elements in a single value: `null` when empty,
 * the element itself when single, an [ArrayList] when there are several.
 */

internal typealias InlineList<E> = Any?

/**
 * Ensures that the returned type from this expression is inline list and not just [Any].
 */
internal inline fun <E : Any> InlineList(): InlineList<E> = null

/**
 * Forms new list with additional element appended to this list.
 */
@Suppress("UNCHECKED_CAST")
internal operator fun <E : Any> InlineList<E>.plus(element: E): InlineList<E> {
    // Elements must never be ArrayLists themselves, because an ArrayList value is read as the list
    // form.
    return when (this) {
        // The ArrayList case adds in place and returns the same list, so the previous value must
        // not be used afterwards.
        null -> element // become single element
        is ArrayList<*> -> (this as ArrayList<E>).apply { add(element) } // add to array list
        else -> ArrayList<E>(4).apply { // Promote to array list of 4 elements
            // The existing single element goes first to keep insertion order.
            add(this@plus as E)
            add(element)
        }
    }
}
