/*
 * Runs the client side of a streaming session. SessionClient writes RTSP PLAY requests, TimeRange
 * parses npt play ranges, and each track gets a TrackLoadable that a Loader thread reads with
 * retries. Load results return through the PlaybackHost's handler to its LoadCallback, so
 * callbacks run on the host's thread. The host keeps its tracks' load infos and a MediaSourceState
 * wrapped in an IndexedClosure, which HostTask refreshes to notify the SourceListener.
 */
package streaming

import android.net.Uri
import android.os.Handler
import closures.IndexedClosure
import collect.Items
import common.FormatException
import platform.PlatformUtil.TIME_UNSET
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.util.Locale
import kotlin.concurrent.thread

/** Streaming session: its client, description, tracks and the playback host they load into. */
class SessionClient(@JvmField val uri: Uri, @JvmField val sessionListener: SessionListener, private val connection: OutputStream) {
    @JvmField
    var sessionReady = false

    @JvmField
    var playbackState = 0

    @JvmField
    var pausing = false

    /**
     * TIME_UNSET means no seek is pending.
     */
    @JvmField
    var pendingSeekUs = TIME_UNSET

    /**
     * The request sequence number is incremented before each write, so the first PLAY carries CSeq
     * 1.
     */
    private var cSeq = 0

    /** Writes a PLAY request from ms on to the media server connection. */
    fun seekToMs(ms: Long) {
        // Locale.US keeps a dot as the decimal mark; for example, 1500 ms gives "npt=1.500-", an
        // open-ended range from 1.5 s.
        val range = String.format(Locale.US, "npt=%.3f-", ms / 1000.0)
        connection.write("PLAY $uri RTSP/1.0\r\nCSeq: ${++cSeq}\r\nRange: $range\r\n\r\n".toByteArray())
        // Flushed at once so the request is not held in a buffer.
        connection.flush()
    }
}

/** Hears the session's errors; host is the playback host of the session. */
interface SessionListener {
    /**
     * The playback host that this session's tracks load into.
     */
    val host: PlaybackHost

    fun onError(message: String, cause: Exception?)
}

/** A session description: its attributes and media. */
class SessionDescription(@JvmField val attributes: Map<String, String>, @JvmField val media: Items)

class MediaDescription(@JvmField val rtpMap: RtpMap)

class RtpMap(@JvmField val encoding: String)

/** The response headers that came with the description. */
class SessionTiming(@JvmField val headers: Map<String, String>)

/** A play range in ms; endMs is TIME_UNSET for an open end. */
class TimeRange(@JvmField val startMs: Long, @JvmField val endMs: Long) {
    companion object {
        @JvmField
        val DEFAULT = TimeRange(0, TIME_UNSET)

        /**
         * The start is digits and dots, and the end is optional; for example, "npt=0.000-" or
         * "npt:10-20.5".
         */
        private val NPT = Regex("npt[:=]([.\\d]+)\\s?-\\s?([.\\d]+)?")

        @JvmStatic
        fun parse(s: String): TimeRange {
            // matchEntire needs the whole string to match, so trailing text fails.
            val m = NPT.matchEntire(s) ?: throw FormatException("Bad range: $s")
            try {
                // An absent end group gives an empty string, which is read as an open end.
                val end = m.groupValues[2]
                return TimeRange(toMs(m.groupValues[1]), if (end.isEmpty()) TIME_UNSET else toMs(end))
            } catch (e: NumberFormatException) {
                // A value such as "1.2.3" matches the pattern but fails in BigDecimal, and is also
                // reported as a FormatException.
                throw FormatException("Bad range: $s", e)
            }
        }

        /**
         * Converts seconds to ms by shifting the decimal point: "20.5" gives 20500, and toLong
         * drops any remaining fraction, so "0.0005" gives 0.
         */
        private fun toMs(sec: String) = BigDecimal(sec).movePointRight(3).toLong()
    }
}

class TrackSpec(@JvmField val timing: SessionTiming, @JvmField val description: MediaDescription, @JvmField val uri: Uri)

/** Opens a track's data channel from the media server (the host's end). */
fun interface TrackOptions {
    /**
     * Each call opens a fresh stream, which the caller must close.
     */
    @Throws(IOException::class)
    fun open(track: TrackSpec): InputStream
}

/** Told on the host's thread when a track's load ends; error is null on success. */
fun interface LoadCallback {
    /**
     * Runs on the handler's thread, after the loader's last attempt.
     */
    fun onLoadEnded(loadable: TrackLoadable, error: IOException?)
}

/** Reads one track's data from its channel. */
class TrackLoadable(private val track: TrackSpec, @JvmField val index: Int, private val options: TrackOptions) {
    @Volatile
    @JvmField
    var data: ByteArray? = null

    fun load() {
        // Reads the whole channel into memory, and use closes it even when reading throws. data is
        // set only after every byte has been read.
        options.open(track).use { data = it.readBytes() }
    }
}

class TrackData(@JvmField val loadable: TrackLoadable)

/** Runs a loadable on its own thread, retrying on failure, and reports the end through handler. */
class Loader(private val name: String, private val handler: Handler) {
    /**
     * Makes up to retries + 1 attempts; for example, retries 2 tries three times.
     */
    fun startLoading(loadable: TrackLoadable, callback: LoadCallback, retries: Int) {
        // Each call starts a new thread named after this loader.
        thread(name = name) {
            var error: IOException? = null
            for (i in 0..retries) {
                error = try {
                    loadable.load()
                    null
                } catch (e: IOException) {
                    e
                }
                // Stops at the first success; after the last failure, error holds that attempt's
                // exception.
                if (error == null) break
            }
            // Posted so that the callback runs on the handler's thread, not on the load thread.
            handler.post { callback.onLoadEnded(loadable, error) }
        }
    }
}

/** One track's loading: its data and its loader. */
class TrackLoadInfo(host: PlaybackHost, track: TrackSpec, index: Int, options: TrackOptions) {
    /**
     * One loadable per track index; its loader thread is named after the index, for example
     * "track-0".
     */
    @JvmField
    val trackData = TrackData(TrackLoadable(track, index, options))

    @JvmField
    val loader = Loader("track-$index", host.handler)
}

/** The player's side of a session: its thread's handler, track channels and source state. */
class PlaybackHost(@JvmField val handler: Handler, @JvmField val trackOptions: TrackOptions, @JvmField val loadCallback: LoadCallback, listener: SourceListener) {
    /**
     * Callers fill this list, one entry per track.
     */
    @JvmField
    val trackLoadInfos: MutableList<TrackLoadInfo> = ArrayList()

    /**
     * Kind 0 only holds the state, and HostTask reads it back from value.
     */
    @JvmField
    val sourceHolder = IndexedClosure(MediaSourceState(listener), 0)
}

fun interface SourceListener {
    fun onRefresh(state: MediaSourceState)
}

/** What the player knows of the source; refresh() tells the listener. */
class MediaSourceState(private val listener: SourceListener) {
    /**
     * Starts unknown, non-seekable, live and a placeholder until the fields are filled in.
     */
    @JvmField
    var durationUs = TIME_UNSET

    @JvmField
    var seekable = false

    @JvmField
    var live = true

    @JvmField
    var placeholder = true

    /**
     * Passes itself so the listener reads the current fields.
     */
    fun refresh() = listener.onRefresh(this)
}

/** A task on the host's thread; kind 0 refreshes the host's source state. */
class HostTask(private val host: PlaybackHost, private val kind: Int) : Runnable {
    override fun run() {
        // Other kinds do nothing, and the cast relies on the holder that PlaybackHost builds.
        if (kind == 0) (host.sourceHolder.value as MediaSourceState).refresh()
    }
}
