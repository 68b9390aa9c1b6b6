/*
 * Maps enum values 1..n to ordinals 0..n-1; for example, value 3 has ordinal 2.
 */
package enums

/** Unboxed enum values 1..n (0 stands for null) and their indices. */
object EnumOrdinals {
    @JvmStatic
    fun values(n: Int) = IntArray(n) { it + 1 }

    @JvmStatic
    fun ordinal(v: Int) = v - 1
}
