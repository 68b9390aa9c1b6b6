package reflection

import java.lang.reflect.Constructor

/** Reflection text helpers. */
object ReflectionSupport {
    /** The declaring class's full name and parameter types, for example "com.example.Owner(int, String)". */
    @JvmStatic
    fun constructorToString(c: Constructor<*>): String =
        c.declaringClass.name + c.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
