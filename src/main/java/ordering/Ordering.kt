/*
 * Picks a sorted or ordered container by kind; any kind but 1 or 2 gives a LinkedHashMap.
 */
package ordering

import construction.InstanceFactory
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListMap

/** Builds a TreeSet (kind 1), a ConcurrentSkipListMap (kind 2) or a LinkedHashMap (kind 3). */
class OrderedStrategy(private val kind: Int) : InstanceFactory {
    override fun construct(): Any? = when (kind) {
        // No comparator is given, so the TreeSet elements and the skip-list keys must be mutually
        // comparable.
        1 -> TreeSet<Any>()
        2 -> ConcurrentSkipListMap<Any, Any>()
        else -> LinkedHashMap<Any?, Any?>()
    }
}
