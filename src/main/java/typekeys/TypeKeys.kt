/*
 * Canonicalizes the type once at construction, then derives the raw class from that canonical
 * form, so both fields agree.
 */
package typekeys

import construction.TypeSupport
import java.lang.reflect.Type

/** A type and its raw class, the key of a factory lookup. */
class TypeKey(type: Type) {
    @JvmField
    val type: Type = TypeSupport.canonicalize(type)

    @JvmField
    val rawType: Class<*> = TypeSupport.rawType(this.type)
}
