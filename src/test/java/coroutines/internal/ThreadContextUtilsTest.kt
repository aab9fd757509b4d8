/*
 * Drives ThreadContextUtils with Recorder elements that log each update and restore into one
 * shared list, then checks the logged order and the saved state. With no thread elements the count
 * is 0 and the state is NO_THREAD_ELEMENTS. With one element the count is that element itself and
 * the state is its old value. With several elements the count is their number, and the restores
 * run in reverse order.
 */
package coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ThreadContextUtilsTest {
    private val log = mutableListOf<String>()

    private inner class Recorder(val name: String, val old: String? = "old $name") : ThreadContextElement<String?> {
        // Each Recorder gets its own new key, so several can sit in one context without a later
        // one replacing an earlier one.
        override val key = object : CoroutineContext.Key<Recorder> {}

        override fun updateThreadContext(context: CoroutineContext): String? {
            log += "update $name"
            // The value returned here is the saved state that the matching restore must receive.
            return old
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: String?) {
            log += "restore $name with $oldState"
        }
    }

    @Test
    fun contextWithoutThreadElementsNeedsNoRestore() {
        val context = EmptyCoroutineContext + CoroutineName("plain")

        assertEquals(0, ThreadContextUtils.countThreadContextElements(context))
        val state = ThreadContextUtils.updateThreadContext(context, null)
        assertSame(ThreadContextUtils.NO_THREAD_ELEMENTS, state)
        ThreadContextUtils.restoreThreadContext(context, state!!)
        assertEquals(emptyList<String>(), log)
    }

    @Test
    fun singleElementIsRestoredWithTheValueItsUpdateReturned() {
        val element = Recorder("a")
        val context = CoroutineName("plain") + element

        // With exactly one element, the count call returns that element and not a number.
        assertSame(element, ThreadContextUtils.countThreadContextElements(context))
        val state = ThreadContextUtils.updateThreadContext(context, null)
        assertEquals("old a", state)
        ThreadContextUtils.restoreThreadContext(context, state!!)
        assertEquals(listOf("update a", "restore a with old a"), log)

        // A thread that had no value before: the saved null is handed back too.
        val unset = Recorder("b", old = null)
        // The element is passed as the whole context, and its old value of null must still reach
        // restore unchanged.
        val unsetState = ThreadContextUtils.updateThreadContext(unset, null)
        ThreadContextUtils.restoreThreadContext(unset, unsetState)
        assertEquals(listOf("update a", "restore a with old a", "update b", "restore b with null"), log)
    }

    @Test
    fun severalElementsAreRestoredInReverseOrder() {
        val context = Recorder("a") + CoroutineName("plain") + Recorder("b") + Recorder("c")

        // CoroutineName is not a thread context element, so only the three Recorders are counted.
        assertEquals(3, ThreadContextUtils.countThreadContextElements(context))
        val state = ThreadContextUtils.updateThreadContext(context, null)
        ThreadContextUtils.restoreThreadContext(context, state!!)
        assertEquals(
            listOf(
                "update a", "update b", "update c",
                "restore c with old c", "restore b with old b", "restore a with old a"
            ),
            log
        )
    }
}
