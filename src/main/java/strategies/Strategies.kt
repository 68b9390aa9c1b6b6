/*
 * Instance factories for common collections, chosen by kind; QueueStrategy also shortens very long
 * stack traces.
 */
package strategies

import construction.InstanceFactory
import trimming.StackTrimmer
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

/** Builds a LinkedHashSet (kind 2) or a ConcurrentHashMap (kind 3). */
class SetStrategy(private val kind: Int) : InstanceFactory {
    /**
     * Any kind but 2 gives a ConcurrentHashMap, which rejects null keys and values.
     */
    override fun construct(): Any? = if (kind == 2) LinkedHashSet<Any?>() else ConcurrentHashMap<Any, Any>()
}

/** Builds an ArrayDeque (kind 2) or a TreeMap (kind 3); kind 1 trims traces to their first and last 512 frames. */
class QueueStrategy(private val kind: Int) : InstanceFactory, StackTrimmer {
    /**
     * Any kind but 2 gives a TreeMap.
     */
    override fun construct(): Any? = if (kind == 2) ArrayDeque<Any>() else TreeMap<Any, Any?>()

    /**
     * A trace of up to 1024 frames is returned as it is; a longer one keeps 512 frames from each
     * end. For example, 3000 frames become 1024, with frames 512 to 2487 dropped.
     */
    override fun trimStackTrace(stackTrace: Array<StackTraceElement>): Array<StackTraceElement> =
        if (stackTrace.size <= 1024) stackTrace
        else stackTrace.copyOfRange(0, 512) + stackTrace.copyOfRange(stackTrace.size - 512, stackTrace.size)
}

/** Builds an ArrayList (kind 2) or a LinkedHashMap (kind 3). */
class ListStrategy(private val kind: Int) : InstanceFactory {
    /**
     * Any kind but 2 gives a LinkedHashMap.
     */
    override fun construct(): Any? = if (kind == 2) ArrayList<Any?>() else LinkedHashMap<Any?, Any?>()
}
