/*
 * Treats a pair of values as a two-element stream that emits both, in order, each time it is
 * collected.
 */
package composite

import flows.DataStream
import flows.StreamCollector

/** A pair; as a stream it emits first, then second. */
class CompositeValue(@JvmField val first: Any?, @JvmField val second: Any?) : DataStream {

    override suspend fun collect(collector: StreamCollector) {
        collector.emit(first)
        collector.emit(second)
    }
}
