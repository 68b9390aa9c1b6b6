/*
 * Declares a lock marker interface and a shared object meaning no holder.
 */
package sync

/** Marks an object that callers may lock on. */
interface Lockable

object LockMarkers {
    /** The state of a lock that nobody holds. */
    @JvmField
    val EMPTY = Any()
}
