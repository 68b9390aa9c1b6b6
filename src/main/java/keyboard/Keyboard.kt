package keyboard

import messaging.BasicChannel

/** Sends key events to the UI engine over its channel. */
class KeyEventSender(@JvmField val channel: BasicChannel)
