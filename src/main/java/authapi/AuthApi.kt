/*
 * Counts process-wide auth set-up, which runs once under a lock.
 */
package authapi

/** The state of one auth API instance. */
class AuthState

/** The process-wide auth registry; its set-up runs once, counted in [setUps]. */
object AuthRegistry {
    @JvmField
    @Volatile
    var setUps = 0

    @JvmStatic
    @Synchronized
    fun ensureInitialized() {
        // Later calls see 1 and return, so the count stays at most 1.
        if (setUps == 0) {
            setUps++
        }
    }
}
