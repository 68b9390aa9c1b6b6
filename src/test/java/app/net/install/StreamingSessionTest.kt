/*
 * Drives InstallerHelper against a real SessionClient and PlaybackHost and checks what they
 * publish. configureTracks picks playable media from a session description, loads each on its own
 * thread and posts a source state. resumeTrack turns a paused session with a pending seek into a
 * PLAY request, and scheduleRefresh defers the state refresh to the host handler. The host's
 * callbacks record into the fields below and the client writes its requests to out, so each test
 * inspects those after the call. Robolectric's main looper runs posted work only when a test idles
 * it.
 */
package app.net.install

import android.net.Uri
import android.os.Handler
import android.os.Looper
import collect.Items
import composite.CompositeValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.PlatformUtil.TIME_UNSET
import streaming.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class StreamingSessionTest {
    /**
     * Concurrent because the track factory writes to it from the loader threads, mapping each
     * opened encoding to the name of the thread that opened it.
     */
    private val opened = ConcurrentHashMap<String, String>()
    private val ended = ArrayList<TrackLoadable>()
    private val refreshed = ArrayList<MediaSourceState>()
    private val errors = ArrayList<String>()
    private val out = ByteArrayOutputStream()
    /**
     * Each track's stream holds just its encoding name, so a finished loadable's data reads back
     * as that name, which the first test checks.
     */
    private val host = PlaybackHost(Handler(Looper.getMainLooper()), TrackOptions {
        val encoding = it.description.rtpMap.encoding
        opened[encoding] = Thread.currentThread().name
        ByteArrayInputStream(encoding.toByteArray())
    }, LoadCallback { l, e -> if (e == null) ended.add(l) }, SourceListener { refreshed.add(it) })
    private val client = SessionClient(Uri.parse("rtsp://127.0.0.1/s"), object : SessionListener {
        override val host = this@StreamingSessionTest.host
        override fun onError(message: String, cause: Exception?) { errors.add(message) }
    }, out)
    /**
     * Latest state the host published; the cast only holds once a configure or refresh has
     * published a MediaSourceState.
     */
    private val state get() = host.sourceHolder.value as MediaSourceState

    /**
     * Builds a session description with one media entry per encoding, in order; a null range
     * leaves out the range attribute, which the client then treats as a live source.
     */
    private fun configure(range: String?, vararg encodings: String) {
        val media = Array<Any?>(encodings.size) { MediaDescription(RtpMap(encodings[it])) }
        val attributes = if (range == null) emptyMap() else mapOf("range" to range)
        InstallerHelper(client).configureTracks(CompositeValue(SessionTiming(emptyMap()),
            SessionDescription(attributes, Items.fromArray(media, media.size))))
    }

    @Test
    fun configureTracksLoadsPlayableTracks() {
        // Of three media only h264 and OPUS are taken, as tracks 0 and 1, so G722 is skipped and
        // the indexes count playable tracks only.
        configure("npt=0-30", "G722", "h264", "OPUS")
        assertEquals(listOf(0, 1), host.trackLoadInfos.map { it.trackData.loadable.index })
        // Loads finish on other threads and report through the host handler, so poll for up to
        // five seconds while idling the main looper.
        val deadline = System.currentTimeMillis() + 5000
        while (ended.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(mapOf("h264" to "track-0", "OPUS" to "track-1"), opened)
        assertEquals(listOf("h264", "OPUS"), ended.sortedBy { it.index }.map { String(it.data!!) })
        // The range npt=0-30 is 30 seconds, published as 30_000_000 microseconds.
        assertEquals(30_000_000L, state.durationUs)
        assertTrue(state.seekable)
        assertFalse(state.live || state.placeholder)
        assertEquals(listOf(state), refreshed)
        assertTrue(client.sessionReady)
    }

    @Test
    fun configureTracksBranches() {
        // A malformed range reports a format error and a G722-only session reports no playable
        // track; neither loads a track, refreshes or marks the session ready.
        configure("npt=abc", "H264")
        configure("npt=0-30", "G722")
        assertEquals(listOf("SDP format error.", "No playable track."), errors)
        assertTrue(host.trackLoadInfos.isEmpty() && refreshed.isEmpty())
        assertFalse(client.sessionReady)
        // Without a range attribute the source is live, not seekable and of unset duration.
        configure(null, "H264")
        assertTrue(state.live)
        assertFalse(state.seekable)
        assertEquals(TIME_UNSET, state.durationUs)
    }

    @Test
    fun resumeTrackReplaysPendingSeek() {
        // Paused (state 2 with pausing set) and a pending seek of 5_000_000 µs: resuming sends
        // PLAY with Range npt=5.000- and sets state 1.
        client.playbackState = 2
        client.pausing = true
        client.pendingSeekUs = 5_000_000
        InstallerHelper(client).resumeTrack()
        assertEquals(1, client.playbackState)
        assertFalse(client.pausing)
        val sent = out.toString()
        assertTrue(sent, sent.startsWith("PLAY rtsp://127.0.0.1/s RTSP/1.0\r\n") && "\r\nRange: npt=5.000-\r\n" in sent)
    }

    @Test
    fun resumeTrackBranches() {
        val helper = InstallerHelper(client)
        // In state 2 without pausing set, resumeTrack writes no request, and a second call on the
        // same helper throws IllegalStateException.
        client.playbackState = 2
        helper.resumeTrack()
        assertEquals(0, out.size())
        assertThrows(IllegalStateException::class.java) { helper.resumeTrack() }
    }

    @Test
    fun scheduleRefreshRunsOnHostThread() {
        // The refresh is posted to the host's main-looper handler, so nothing is published until
        // the looper is idled.
        InstallerHelper(0, null, host).scheduleRefresh()
        assertTrue(refreshed.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(state), refreshed)
    }
}
