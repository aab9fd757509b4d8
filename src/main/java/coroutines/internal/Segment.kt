package coroutines.internal

/**
 * A segment of a segment list; [CLOSED] stands in its place once the list is closed.
 */
internal abstract class Segment<S : Segment<S>>

internal val CLOSED = Symbol("CLOSED")
