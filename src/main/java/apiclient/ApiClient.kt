/*
 * Provides a null check that throws, and the version requirement a service client declares.
 */
package apiclient

object Requirements {
    @JvmStatic
    fun <T> notNull(x: T?): T = x ?: throw NullPointerException()
}

/** An API client that needs the services package at some version. */
interface ServiceClient {
    fun minimumVersion(): Int
}
