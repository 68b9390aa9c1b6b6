/*
 * Builds nothing: construct always throws IllegalStateException with the stored message, whatever
 * the kind.
 */
package failures

import construction.InstanceFactory

/** A factory for a type that cannot be built (kind 3: not instantiable, 4: constructor not accessible). */
class FailingFactory(private val message: String, kind: Int) : InstanceFactory {
    override fun construct(): Any? = throw IllegalStateException(message)
}
