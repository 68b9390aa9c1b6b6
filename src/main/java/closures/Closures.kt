/*
 * A factory that, depending on its kind, builds an empty EnumSet from a parameterized type or
 * calls a no-argument constructor.
 */
package closures

import construction.InstanceFactory
import construction.TypeSupport
import java.lang.reflect.Constructor
import java.lang.reflect.ParameterizedType
import java.util.EnumSet

/** Holds [value] (kind 0); kind 25 builds an empty EnumSet of its element type, kind 26 calls it as a constructor. */
class IndexedClosure(@JvmField val value: Any?, private val kind: Int) : InstanceFactory {
    /**
     * Every kind other than 25 casts value to a Constructor and calls it with no arguments.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any? = if (kind == 25) {
        // value must be a ParameterizedType whose first argument resolves to an enum class; for
        // example, EnumSet<Color> gives noneOf(Color).
        EnumSet.noneOf(TypeSupport.rawType((value as ParameterizedType).actualTypeArguments[0]) as Class<Nothing>)
    } else {
        (value as Constructor<*>).newInstance()
    }
}
