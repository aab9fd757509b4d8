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

    private inner class Recorder(val name: String) : ThreadContextElement<String> {
        override val key = object : CoroutineContext.Key<Recorder> {}

        override fun updateThreadContext(context: CoroutineContext): String {
            log += "update $name"
            return "old $name"
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: String) {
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

        assertSame(element, ThreadContextUtils.countThreadContextElements(context))
        val state = ThreadContextUtils.updateThreadContext(context, null)
        assertEquals("old a", state)
        ThreadContextUtils.restoreThreadContext(context, state!!)
        assertEquals(listOf("update a", "restore a with old a"), log)
    }

    @Test
    fun severalElementsAreRestoredInReverseOrder() {
        val context = Recorder("a") + CoroutineName("plain") + Recorder("b") + Recorder("c")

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
