/*
 * Describes a callable function call's outcome: a status code, a failure that carries that code
 * and its details, or the decoded result payload.
 */
package callables

/** Status of a callable function call, as named in its error body. */
enum class ErrorCode {
    /**
     * Declaration order fixes the ordinals, so OK is 0 and UNAUTHENTICATED is 16.
     */
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
    RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE,
    DATA_LOSS, UNAUTHENTICATED
}

/** A failed call: its code and the error's details (the cause when details is a Throwable). */
class CallFailure(message: String, @JvmField val code: ErrorCode, @JvmField val details: Any?) :
    Exception(message, details as? Throwable)

/** A call's decoded payload. */
class CallResult(@JvmField val data: Any?)
