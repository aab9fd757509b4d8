/*
 * Checks that asSegment hands a segment back unchanged and throws IllegalStateException for
 * CLOSED, and that isClosed holds for CLOSED only.
 */
package coroutines.internal

import coroutines.internal.SegmentUtils.asSegment
import coroutines.internal.SegmentUtils.isClosed
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentUtilsTest {
    private class TestSegment : Segment<TestSegment>()

    @Test
    fun onlyTheClosedSentinelCountsAsClosed() {
        val segment = TestSegment()

        assertSame(segment, segment.asSegment())
        assertThrows(IllegalStateException::class.java) { CLOSED.asSegment() }
        assertTrue(CLOSED.isClosed())
        assertFalse(segment.isClosed())
        /**
         * A new Symbol with the same text is not closed, so the check must go by identity and not
         * by the symbol's text.
         */
        assertFalse(Symbol("CLOSED").isClosed())
    }
}
