/*
 * Small collection helpers: a non-negativity check that returns its argument, a growth rule for
 * array capacity, and a read-only list over its own array copy.
 */
package collect

/** Collection helpers: argument checks, capacity growth and immutable item lists. */
object Checks {
    @JvmStatic
    fun checkNonNegative(n: Int, name: String): Int {
        // Zero passes; -1 fails with an IllegalArgumentException that names the argument.
        require(n >= 0) { "$name cannot be negative but was: $n" }
        return n
    }
}

/**
 * Examples: expand(10, 12) gives 15, expand(10, 20) gives 20, and expand(10, 8) keeps 10.
 */
object Capacity {
    /** oldSize while needed fits, else grown by half and at least to needed. */
    @JvmStatic
    fun expand(oldSize: Int, needed: Int): Int = if (needed <= oldSize) oldSize else maxOf(oldSize + (oldSize shr 1), needed)
}

/** An immutable list over a copy of the first count array entries. */
class Items private constructor(private val array: Array<out Any?>) : AbstractList<Any?>() {
    @JvmField
    val count = array.size

    override val size: Int get() = count

    override fun get(index: Int): Any? = array[index]

    companion object {
        /**
         * copyOf pads with nulls when count exceeds the array length and trims when it is shorter;
         * the list reads only this new array.
         */
        @JvmStatic
        fun fromArray(array: Array<out Any?>, count: Int) = Items(array.copyOf(count))
    }
}
