/*
 * Because this is a fun interface, a lambda that takes the handled flag can serve as the callback.
 */
package common

/** Receives whether the engine handled an event. */
fun interface ReplyCallback {
    fun reply(handled: Boolean)
}
