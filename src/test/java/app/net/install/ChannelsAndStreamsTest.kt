/*
 * Tests InstallerHelper in several roles: a key-event forwarder over a message channel, a manifest
 * parser wrapper, a track sink, two stream collectors and a binder wrapper. Suspend tests go
 * through run, which requires the block to finish without suspending. Channel replies are scripted
 * and recorded in lists, so each test can check both what was sent and what came back.
 */
package app.net.install

import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import android.view.KeyEvent
import common.ReplyCallback
import composite.CompositeValue
import conditions.Condition
import flows.DataStream
import flows.StreamCollector
import ipc.CompatMessenger
import keyboard.KeyEventSender
import manifests.FilterableManifest
import messaging.BasicChannel
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parsing.ManifestParser
import sampling.DiscardingSink
import sources.DataSourceStream
import streamcontrol.AbortException
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class ChannelsAndStreamsTest {
    /**
     * startCoroutine runs the block only until its first suspension; if it suspended, outcome
     * stays null and the !! throws, so only blocks that never suspend work here. A failure of the
     * block is rethrown by getOrThrow.
     */
    private fun run(block: suspend () -> Unit) {
        var outcome: Result<Unit>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        outcome!!.getOrThrow()
    }

    @Test
    fun keyEventsGoToEngineAndItsAnswerComesBack() {
        val sent = ArrayList<JSONObject>()
        // Replies are used in order: the first message is answered with handled true, the second
        // with null, which the helper reports as false.
        val answers = arrayListOf("""{"handled":true}""", null)
        // Each outgoing message is parsed, tagged with the channel name and recorded before the
        // next scripted reply is passed back.
        val keys = InstallerHelper(KeyEventSender(BasicChannel({ name, msg, back ->
            sent.add(JSONObject(msg).put("channel", name)); back(answers.removeAt(0)) }, "ui/keyevent")))
        val replies = ArrayList<Boolean>()
        val out = ReplyCallback { replies.add(it) }
        keys.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), out)
        keys.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), out)
        val down = sent[0]
        // The down event carries twelve fields, and the added channel entry makes 13; KEYCODE_A is
        // 29 and the character a has code point 97.
        assertEquals(listOf("ui/keyevent", "keydown", "android", 29, "a", 97, 13),
            listOf(down["channel"], down["type"], down["keymap"], down["keyCode"], down["character"], down["codePoint"], down.length()))
        assertEquals("keyup", sent[1]["type"])
        // ACTION_MULTIPLE: false at once, nothing sent
        keys.dispatchKeyEvent(KeyEvent(0L, "ab", 0, 0), out)
        assertEquals(listOf(true, false, false), replies)
        assertEquals(2, sent.size)
    }

    /**
     * Records the keys it was copied with; keys stays null for a manifest built directly by the
     * parser.
     */
    class Manifest(val keys: List<*>?) : FilterableManifest {
        override fun copy(keys: List<*>) = Manifest(keys)
    }

    @Test
    fun parseLimitsManifestToKeys() {
        val inner = object : ManifestParser {
            // Reads one byte and throws IOException on empty input, so a zero-length stream
            // exercises error propagation.
            override fun parse(uri: Uri, input: DataSourceStream) =
                if (input.read() < 0) throw IOException() else Manifest(null)
        }
        fun parse(keys: List<Int>?, size: Int = 1) =
            InstallerHelper(0, inner, keys).parse(Uri.EMPTY, DataSourceStream(ByteArray(size))) as Manifest
        // A non-empty key list is applied through copy, while an empty or null list leaves the
        // parsed manifest untouched with null keys.
        assertEquals(listOf(0, 2), parse(listOf(0, 2)).keys)
        assertNull(parse(emptyList()).keys)
        assertNull(parse(null).keys)
        // The inner parser's IOException passes through the wrapper unchanged.
        assertThrows(IOException::class.java) { parse(null, 0) }
        // sampleData is asked for 9 bytes but the stream holds only 2, so it returns the 2 bytes
        // actually read.
        assertEquals(2, InstallerHelper(0, DiscardingSink(), null).getTrack(3, 1).sampleData(DataSourceStream(ByteArray(2)), 9))
    }

    /**
     * Emits 1 and 2, then throws the error if one is given, so a failure always arrives after the
     * data.
     */
    private fun upstream(error: Throwable?) = object : DataStream {
        override suspend fun collect(collector: StreamCollector) {
            collector.emit(1)
            collector.emit(2)
            if (error != null) throw error
        }
    }

    @Test
    fun collectHandsUpstreamFailureToAction() {
        val got = ArrayList<Any?>()
        val c = StreamCollector { got.add(it) }
        val failures = ArrayList<Pair<StreamCollector, Throwable>>()
        val action: suspend (StreamCollector, Throwable) -> Unit = { s, e -> failures.add(s to e) }
        val boom = IOException()
        // An upstream failure goes to action together with the collector, and collect then returns
        // normally; with no failure, action is never called.
        run { InstallerHelper(upstream(boom), action).collect(c) }
        run { InstallerHelper(upstream(null), action).collect(c) }
        assertEquals(listOf(1, 2, 1, 2), got)
        assertEquals(listOf(c to boom), failures)
        // An exception thrown by the downstream collector itself is not handed to action; it
        // escapes collect.
        assertThrows(IllegalStateException::class.java) {
            run { InstallerHelper(upstream(null), action).collect { throw IllegalStateException() } }
        }
    }

    @Test
    fun collectEndsQuietlyOnlyOnItsOwnAbort() {
        val got = ArrayList<Any?>()
        // CompositeValue(1, 5) offers 1 then 5: when the condition rejects 5, collection stops
        // quietly after 1, while an always-true condition passes both, giving 1, 1, 5.
        run { InstallerHelper(0, CompositeValue(1, 5), Condition { (it as Int) < 3 }).collect { got.add(it) } }
        run { InstallerHelper(0, CompositeValue(1, 5), Condition { true }).collect { got.add(it) } }
        assertEquals(listOf(1, 1, 5), got)
        assertThrows(AbortException::class.java) {
            // Here this is the test instance, so the abort belongs to another owner and escapes
            // instead of ending collection.
            run { InstallerHelper(0, CompositeValue(1, 5), Condition { true }).collect { throw AbortException(this) } }
        }
    }

    @Test
    fun binderIsWrappedByItsDescriptor() {
        val messenger = Messenger(Handler(Looper.getMainLooper()))
        // A plain Messenger's binder is wrapped as that Messenger in target, with no delegate.
        assertEquals(listOf(messenger, null), InstallerHelper(messenger.binder).let { listOf(it.target, it.delegate) })
        // A binder that advertises the IMessengerCompat descriptor gets a CompatMessenger delegate
        // around the same binder, while any other descriptor is rejected with RemoteException.
        val compat = Binder().apply { attachInterface(null, "com.google.android.gms.iid.IMessengerCompat") }
        assertSame(compat, (InstallerHelper(compat).delegate as CompatMessenger).binder)
        val other = Binder().apply { attachInterface(null, "app.IOther") }
        assertThrows(RemoteException::class.java) { InstallerHelper(other) }
    }
}
