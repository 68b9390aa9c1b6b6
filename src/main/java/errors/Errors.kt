/*
 * Throws IllegalStateException with a message; the Nothing type lets a call end an expression.
 */
package errors

object Failures {
    @JvmStatic
    fun illegalState(msg: String): Nothing = throw IllegalStateException(msg)
}
