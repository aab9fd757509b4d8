package coroutines.internal

/**
 * CLOSED is compared by identity, so only that exact sentinel counts as closed; any other
 * non-Segment value fails the cast.
 */
internal object SegmentUtils {
    /**
     * Returns the segment itself if it is not [CLOSED], throws [IllegalStateException] otherwise.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun Any?.asSegment(): Segment<*> =
        if (this === CLOSED) error("Does not contain segment") else this as Segment<*>

    /**
     * Returns `true` if this state is [CLOSED], `false` otherwise.
     */
    inline fun Any?.isClosed() = this === CLOSED
}
