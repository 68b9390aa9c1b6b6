/*
 * Defines cold streams and collectors, a helper that separates upstream failures from collector
 * failures, and a collector that stops a stream once a condition fails.
 */
package flows

import conditions.Condition
import streamcontrol.AbortException

/** A cold stream of values, delivered to a collector. */
interface DataStream {
    suspend fun collect(collector: StreamCollector)
}

/** Receives the values of a stream. */
fun interface StreamCollector {
    suspend fun emit(value: Any?)
}

object Streams {
    /** Collects upstream into collector; returns the upstream's failure, rethrows the collector's. */
    @JvmStatic
    suspend fun catchErrors(upstream: DataStream, collector: StreamCollector): Throwable? {
        // Records only exceptions thrown by the downstream collector, so the outer catch can tell
        // whose failure it caught.
        var downstream: Throwable? = null
        try {
            upstream.collect {
                try {
                    collector.emit(it)
                } catch (e: Throwable) {
                    downstream = e
                    // Rethrown so that the upstream stops emitting and unwinds.
                    throw e
                }
            }
        } catch (e: Throwable) {
            // If the collector failed, its exception is rethrown; otherwise the upstream's
            // exception is returned. For example, an IOException raised by the upstream comes back
            // as the result and is not thrown.
            throw downstream ?: return e
        }
        // Null means the upstream finished normally.
        return null
    }
}

/** Passes values on while the condition holds (kind 0), then aborts with itself as owner. */
class ConditionalCollector(private val condition: Condition, private val collector: StreamCollector, kind: Int) : StreamCollector {

    override suspend fun emit(value: Any?) {
        if (!condition.test(value)) {
            // The AbortException carries this collector as its owner, so whoever catches it can
            // tell which collector stopped the stream.
            throw AbortException(this)
        }
        collector.emit(value)
    }
}
