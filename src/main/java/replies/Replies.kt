/*
 * Turns the engine's JSON answer into a handled flag; a missing key, false or a null answer all
 * give false.
 */
package replies

import common.ReplyCallback
import org.json.JSONObject

/** Reads {"handled": Boolean} from the engine's answer (kind 26); no answer counts as not handled. */
class ReplyHandler(private val out: ReplyCallback, kind: Int) {

    fun onReply(answer: Any?) {
        // An answer that is not a JSONObject throws ClassCastException.
        out.reply((answer as JSONObject?)?.optBoolean("handled") == true)
    }
}
