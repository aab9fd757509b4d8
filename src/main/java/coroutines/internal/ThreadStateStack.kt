package coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Specialized stack of values for restoring thread context.
 */
internal class ThreadStateStack(val context: CoroutineContext, capacity: Int) {
    /**
     * The number of slots filled by push. It indexes the next free slot.
     */
    private var size = 0
    private val values: Array<Any?> = arrayOfNulls(capacity)
    private val elements: Array<ThreadContextElement<Any?>?> = arrayOfNulls(capacity)

    /**
     * Stores previous state of [element].
     */
    fun push(element: ThreadContextElement<*>, value: Any?) {
        // Pushing more than capacity elements throws ArrayIndexOutOfBoundsException.
        values[size] = value
        elements[size++] = element as ThreadContextElement<Any?>
    }

    /**
     * Restores all of the states of thread context elements at the context switch.
     */
    fun restoreAll(context: CoroutineContext) {
        // Restores in reverse order of push, so the element updated last is restored first.
        for (index in elements.indices.reversed())
            elements[index]!!.restoreThreadContext(context, values[index])
    }
}
