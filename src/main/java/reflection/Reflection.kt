package reflection

import java.lang.reflect.Constructor

/** Reflection text helpers. */
object ReflectionSupport {
    /** For example "Owner(int, String)". */
    @JvmStatic
    fun constructorToString(c: Constructor<*>): String =
        c.declaringClass.name + c.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
