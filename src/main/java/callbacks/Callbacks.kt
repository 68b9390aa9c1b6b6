/*
 * Resumes a suspended caller with its value, which ends its wait.
 */
package callbacks

import results.PendingResult
import kotlin.coroutines.resume

/** Hands results to waiting callers. */
object Results {
    @JvmStatic
    fun deliver(p: PendingResult, value: Any?) = p.resume(value)
}
