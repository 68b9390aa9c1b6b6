/*
 * Returns a new string made of the prefix followed by the builder's current text.
 */
package text

object StringJoin {
    @JvmStatic
    fun prefixed(sb: StringBuilder, prefix: String) = prefix + sb
}
