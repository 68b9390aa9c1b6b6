/*
 * Tests InstallerHelper as an object-construction factory keyed by TypeKey, and also its parameter
 * formatting, stack trimming and registry setup. The helper shares the creators map with the test,
 * so entries the test adds there change what createAdapter returns. Generic types come from type,
 * which reads the type argument of an anonymous Ref subclass, because a plain class literal loses
 * type arguments.
 */
package app.net.install

import authapi.AuthRegistry
import authapi.AuthState
import com.google.android.gms.internal.firebase_auth_api.e
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import trimming.StackTrimmer
import typekeys.TypeKey
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumMap
import java.util.EnumSet
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.TimeUnit

@Suppress("UNCHECKED_CAST")
class FactoriesTest {
    open class Ref<T>

    class Point(val x: Int)

    class Owner

    private inline fun <reified T> type(): Type =
        (object : Ref<T>() {}.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    private val creators = HashMap<Any?, Any?>()
    private val helper = InstallerHelper(20, creators, ArrayList<Any?>())

    /**
     * createAdapter must return an adapter for these types, and construct then builds a fresh
     * instance.
     */
    private fun build(t: Type) = helper.createAdapter(TypeKey(t))!!.construct()

    private fun names(vararg ts: Type, of: (Type) -> Any?) = ts.joinToString(" ") { of(it)!!.javaClass.simpleName }

    /**
     * Returns the part of the failure message before '!', or the built object when construction
     * succeeds.
     */
    private fun failure(t: Type) = try { build(t) } catch (e: IllegalStateException) { e.message!!.substringBefore('!') }

    @Test
    fun buildsWithNoArgConstructorAndPrintsCreators() {
        assertEquals(ArrayList<String>(), build(type<ArrayList<String>>()))
        creators[Owner::class.java] = "c"
        // toString prints the shared creators map.
        assertEquals("{class app.net.install.FactoriesTest\$Owner=c}", helper.toString())
    }

    @Test
    fun picksDefaultsBySubtypeFirstAndMapKeyType() {
        val built = names(type<List<String>>(), type<Set<String>>(), type<SortedSet<String>>(), type<Queue<String>>(),
            type<SortedMap<String, Int>>(), type<ConcurrentMap<String, Int>>(), type<ConcurrentNavigableMap<String, Int>>(),
            type<Map<String, Int>>(), type<Map<Int, String>>()) { build(it) }
        // More specific interfaces win over their supertypes: SortedSet gives TreeSet rather than
        // LinkedHashSet, and ConcurrentNavigableMap gives ConcurrentSkipListMap rather than
        // ConcurrentHashMap; Map gives LinkedHashMap whatever its key type.
        assertEquals("ArrayList LinkedHashSet TreeSet ArrayDeque TreeMap ConcurrentHashMap ConcurrentSkipListMap LinkedHashMap LinkedHashMap", built)
        // The adapter still differs by key type: a String key gets OrderedStrategy and an Int key
        // gets ListStrategy.
        assertEquals("OrderedStrategy ListStrategy", names(type<Map<String, Int>>(), type<Map<Int, String>>()) { helper.createAdapter(TypeKey(it)) })
        // EnumSet and EnumMap are built empty and bound to TimeUnit, so adding a TimeUnit entry
        // succeeds.
        val units = build(type<EnumSet<TimeUnit>>()) as MutableSet<Any>
        assertTrue(units.isEmpty() && units.add(TimeUnit.SECONDS))
        val byUnit = build(type<EnumMap<TimeUnit, String>>()) as MutableMap<Any, Any>
        assertTrue(byUnit.isEmpty() && byUnit.put(TimeUnit.SECONDS, "s") == null)
    }

    @Test
    fun failsOrFallsBackWithoutUsableConstructor() {
        assertEquals("Interfaces can't be instantiated", failure(Runnable::class.java))
        assertEquals("Abstract classes can't be instantiated", failure(Number::class.java))
        // Void's constructor cannot be made accessible, so the message names that constructor
        // before giving the reason.
        assertTrue((failure(Void::class.java) as String).startsWith("Failed making constructor 'java.lang.Void()' accessible;"))
        // Point has no no-arg constructor, yet it is still built, with its field at the default 0.
        assertEquals(0, (build(Point::class.java) as Point).x)
        creators[type<List<String>>()] = "c"
        creators[Owner::class.java] = "c"
        // A registered creator for either the parameterized type or the raw class makes
        // createAdapter return null.
        assertNull(helper.createAdapter(TypeKey(type<List<String>>())))
        assertNull(helper.createAdapter(TypeKey(Owner::class.java)))
    }

    @Test
    fun joinsParams() {
        val h = InstallerHelper(Owner())
        assertEquals("Owner{}", h.toString())
        h.addParam(3, "id")
        h.addParam("x", "name")
        // Parameters print as key=value pairs in the order they were added, inside braces after
        // the simple class name.
        assertEquals("Owner{id=3, name=x}", h.toString())
    }

    @Test
    fun trimsLongTracesToFirstAndLastHalves() {
        val frames = Array(3000) { StackTraceElement("C", "m", null, it) }
        val cut = frames.copyOf(800) as Array<StackTraceElement>
        val same = InstallerHelper(arrayOf(object : StackTrimmer {
            override fun trimStackTrace(stackTrace: Array<StackTraceElement>) = stackTrace
        }))
        // A short trace comes back as the same instance; 3000 frames passed through an identity
        // trimmer are cut to the first 512 and the last 512, indices 2488 to 2999.
        assertSame(cut, same.trimStackTrace(cut))
        assertArrayEquals(frames.copyOf(512) + frames.copyOfRange(2488, 3000), same.trimStackTrace(frames))
        // When a trimmer returns a different array, that array is returned as is, with no further
        // cutting.
        assertSame(cut, InstallerHelper(arrayOf(object : StackTrimmer {
            override fun trimStackTrace(stackTrace: Array<StackTraceElement>) = cut
        })).trimStackTrace(frames))
    }

    @Test
    fun createSetsUpRegistryOnce() {
        val first = InstallerHelper.create()
        // create sets up the registry only on the first call, yet every call builds a new
        // delegate.
        assertTrue(first.kind == 16 && first.target is e && first.delegate is AuthState)
        assertTrue(first.delegate !== InstallerHelper.create().delegate)
        assertEquals(1, AuthRegistry.setUps)
    }
}
