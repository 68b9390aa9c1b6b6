/*
 * Creates an object of a class through sun.misc.Unsafe, found by reflection, so no constructor or
 * field initializer runs.
 */
package instancing

import construction.InstanceFactory

/** Builds [rawType] without running a constructor (kind 29), through Unsafe.allocateInstance. */
class FallbackFactory(private val rawType: Class<*>, kind: Int) : InstanceFactory {
    override fun construct(): Any? {
        // Fails with a reflective exception on a runtime that lacks this class, field or method.
        val unsafe = Class.forName("sun.misc.Unsafe")
        val field = unsafe.getDeclaredField("theUnsafe")
        field.isAccessible = true
        return unsafe.getMethod("allocateInstance", Class::class.java).invoke(field.get(null), rawType)
    }
}
