package coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

/**
 * The state handed between update and restore is one of three things: NO_THREAD_ELEMENTS, a single
 * element's own old state, or a ThreadStateStack.
 */
internal object ThreadContextUtils {
    /**
     * Used as a sentinel value, different from `null`.
     */
    @JvmField
    val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

    /**
     * Counts thread context elements: a single one is kept as is,
     * from the second one on the result is their number.
     */
    private val countAll = fun(countOrElement: Any?, element: Element): Any? {
        // Elements that are not ThreadContextElements leave the accumulator unchanged.
        if (element !is ThreadContextElement<*>) return countOrElement
        // A non-Int accumulator is the one element already found, so it counts as 1. For example,
        // 0 becomes that element, then 2, then 3.
        val elementsCount = countOrElement as? Int ?: 1
        return if (elementsCount == 0) {
            // First element found
            element
        } else {
            // Subsequent elements
            elementsCount + 1
        }
    }

    /**
     * Finds first thread context element of a context.
     */
    private val firstForThreadState = fun(state: ThreadContextElement<*>?, element: Element): ThreadContextElement<*>? {
        // This keeps the first match in fold order, the same element the single-element update
        // used.
        if (state != null) return state // already found
        return element as? ThreadContextElement<*>
    }

    /**
     * Updates each thread context element and stores its previous state on the stack.
     */
    private val pushState = fun(state: ThreadStateStack, element: Element): ThreadStateStack {
        if (element is ThreadContextElement<*>) {
            // The value returned by the update is stored so that restore can hand it back.
            state.push(element, element.updateThreadContext(state.context))
        }
        return state
    }

    /**
     * Updates the state of all thread context elements at the context switch.
     */
    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
        // A null oldState means the elements have not been counted yet. A passed count or element
        // skips the fold.
        val oldStateOrCount = oldState ?: countThreadContextElements(context) // initialize if needed
        // The sentinel tells restoreThreadContext that there is nothing to undo.
        if (oldStateOrCount == 0) return NO_THREAD_ELEMENTS // no elements to update
        return when (oldStateOrCount) {
            // Slow path with state-stack
            is Int -> {
                // The stack is sized to the exact count, so the fold fills every slot.
                val stack = ThreadStateStack(context, oldStateOrCount)
                context.fold(stack, pushState)
            }
            // FastPath -- single element and initialized
            else -> (oldStateOrCount as ThreadContextElement<*>).updateThreadContext(context)
        }
    }

    /**
     * Restores the state of all thread context elements at the context switch.
     */
    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return // nothing to do
        // Slow path -- multiple values to restore
        if (oldState is ThreadStateStack) {
            oldState.restoreAll(context)
        }
        // FastPath -- single element to be restored
        else (context.fold(null, firstForThreadState) as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
    }

    /**
     * Returns the single [ThreadContextElement] of the context, or the number of such elements otherwise.
     */
    @JvmStatic
    fun countThreadContextElements(context: CoroutineContext): Any = context.fold(0, countAll)!!
}
