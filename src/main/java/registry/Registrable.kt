/*
 * Declares one call that asks the implementer to refresh its state later.
 */
package registry

/** Something whose state can be refreshed later, off the caller's thread. */
interface Registrable {
    fun scheduleRefresh()
}
