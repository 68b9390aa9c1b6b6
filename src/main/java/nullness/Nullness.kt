/*
 * Throws NullPointerException with a message; the Nothing type lets a call end an expression.
 */
package nullness

object NullFailures {
    @JvmStatic
    fun nullPointer(msg: String): Nothing = throw NullPointerException(msg)
}
