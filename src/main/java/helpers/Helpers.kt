/*
 * Upper-cases ASCII letters only, without regard to locale, and throws IllegalStateException when
 * a check fails.
 */
package helpers

/** State checks and ASCII text helpers. */
object Guards {
    /**
     * For example, "aé1" gives "Aé1", because only a to z shift down by 32.
     */
    @JvmStatic
    fun toUpperCase(s: String): String = String(CharArray(s.length) { val c = s[it]; if (c in 'a'..'z') c - 32 else c })

    @JvmStatic
    fun checkState(b: Boolean) {
        if (!b) throw IllegalStateException()
    }
}
