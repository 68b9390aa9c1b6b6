/*
 * Defines the instance factory contract and the reflection helpers that factories use to turn
 * generic types into classes. rawType reduces any supported Type to a Class. canonicalize folds
 * generic arrays of plain classes into array classes. EnumMapFactory builds an empty map keyed by
 * the enum that its type names.
 */
package construction

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.EnumMap

/** Builds a new instance of one type. */
interface InstanceFactory {
    fun construct(): Any?
}

/** Type helpers of the instance factories. */
object TypeSupport {
    /** The filter a type meets first among the caller's reflection filters. */
    @JvmStatic
    fun applyFilters(filters: List<*>): Any? = filters.firstOrNull()

    /**
     * Resolves recursively: List<String> gives List, List<String>[] gives the List[] class, ?
     * extends Number gives Number, and a type variable gives its first bound.
     */
    @JvmStatic
    fun rawType(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> t.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(rawType(t.genericComponentType), 0).javaClass
        is WildcardType -> rawType(t.upperBounds[0])
        is TypeVariable<*> -> rawType(t.bounds[0])
        else -> throw IllegalArgumentException("Unsupported type: $t")
    }

    /** A generic array of a plain class becomes that array class, so equal types compare equal. */
    @JvmStatic
    fun canonicalize(t: Type): Type =
        if (t is GenericArrayType && canonicalize(t.genericComponentType) is Class<*>) rawType(t) else t
}

/** Builds an empty EnumMap of the key enum of [type]. */
class EnumMapFactory(private val type: Type) : InstanceFactory {
    /**
     * The first type argument must resolve to an enum class; for example, EnumMap<Color, V> gives
     * an empty map keyed by Color.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any? =
        EnumMap<Nothing, Any?>(TypeSupport.rawType((type as ParameterizedType).actualTypeArguments[0]) as Class<Nothing>)
}
