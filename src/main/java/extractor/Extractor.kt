/*
 * Declares where an extractor sends what it finds: tracks chosen by index and type, each taking
 * sample bytes, plus the stream's seek information.
 */
package extractor

import java.io.InputStream

/** Receives the tracks and seek information an extractor finds. */
interface OutputSink {
    fun getTrack(i: Int, type: Int): TrackSink

    fun onSeekInfo(seekInfo: SeekInfo)
}

/** Takes a track's sample data. */
interface TrackSink {
    /** Reads up to length bytes of sample data from input; returns the count read, -1 at its end. */
    fun sampleData(input: InputStream, length: Int): Int
}

/** The seek information of a stream. */
interface SeekInfo
