/*
 * Sends a map as JSON text on a named channel and decodes the engine's text answer for the reply
 * bridge.
 */
package messaging

import adapters.ReplyBridge
import org.json.JSONObject
import org.json.JSONTokener

/** The engine's end of the channels: takes a JSON message for a channel and answers with JSON, or null for none. */
fun interface EngineMessenger {
    fun send(channel: String, message: String, answer: (String?) -> Unit)
}

/** A named channel that exchanges JSON messages with the engine. */
class BasicChannel(private val messenger: EngineMessenger, private val name: String) {

    fun send(message: Map<String, Any?>, reply: ReplyBridge) {
        // nextValue yields a JSONObject, JSONArray, string, number, boolean or JSONObject.NULL; a
        // null answer stays null, and {"handled":true} becomes a JSONObject.
        messenger.send(name, JSONObject(message).toString()) { answer ->
            reply.reply(answer?.let { JSONTokener(it).nextValue() })
        }
    }
}
