/*
 * Maps HTTP status codes to call status codes, and turns org.json values into plain maps, lists
 * and scalars.
 */
package serialization

import callables.ErrorCode
import org.json.JSONArray
import org.json.JSONObject

/** Maps an HTTP status to its call status. */
object ErrorCodes {
    /**
     * Only the listed statuses map to a code; any other, for example 502 or 418, gives UNKNOWN.
     */
    @JvmStatic
    fun fromHttpStatus(status: Int): ErrorCode = when (status) {
        200 -> ErrorCode.OK
        400 -> ErrorCode.INVALID_ARGUMENT
        401 -> ErrorCode.UNAUTHENTICATED
        403 -> ErrorCode.PERMISSION_DENIED
        404 -> ErrorCode.NOT_FOUND
        409 -> ErrorCode.ABORTED
        429 -> ErrorCode.RESOURCE_EXHAUSTED
        499 -> ErrorCode.CANCELLED
        500 -> ErrorCode.INTERNAL
        501 -> ErrorCode.UNIMPLEMENTED
        503 -> ErrorCode.UNAVAILABLE
        504 -> ErrorCode.DEADLINE_EXCEEDED
        else -> ErrorCode.UNKNOWN
    }
}

/** Turns JSON values into plain ones: objects to maps, arrays to lists, JSON null to null. */
object ResponseSerializer {
    @JvmStatic
    fun decode(value: Any?): Any? = when {
        // Checked first, because JSONObject.NULL is a sentinel object, not null.
        value == JSONObject.NULL -> null
        // Recurses into each member; for example, {"a":[1,null]} gives {a=[1, null]}.
        value is JSONObject -> value.keys().asSequence().associateWith { decode(value.get(it)) }
        value is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
        else -> value
    }
}
