/*
 * Forwards an engine answer to its reply handler unchanged.
 */
package adapters

import replies.ReplyHandler

/** The channel's reply callback (kind 1): passes the decoded answer to the handler. */
class ReplyBridge(private val handler: ReplyHandler, kind: Int) {

    fun reply(answer: Any?) {
        handler.onReply(answer)
    }
}
