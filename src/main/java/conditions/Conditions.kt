/*
 * The test suspends, so a check may wait before it accepts a stream value.
 */
package conditions

/** A predicate on stream values. */
fun interface Condition {
    suspend fun test(value: Any?): Boolean
}
