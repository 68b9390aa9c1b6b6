/*
 * Reads sample bytes into a reused 4096-byte buffer and drops them.
 */
package sampling

import extractor.TrackSink
import java.io.InputStream

/** A TrackSink that reads and drops all it is given. */
class DiscardingSink : TrackSink {
    private val scratch = ByteArray(4096)

    override fun sampleData(input: InputStream, length: Int): Int {
        // Reads at most 4096 bytes per call even when length is 10000, and passes on read's
        // result, which is -1 at the end of input.
        return input.read(scratch, 0, minOf(length, scratch.size))
    }
}
