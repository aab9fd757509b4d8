package coroutines.internal

/**
 * A symbol class that is used to define unique constants that are self-explanatory in debugger.
 */
internal class Symbol(@JvmField val symbol: String)
