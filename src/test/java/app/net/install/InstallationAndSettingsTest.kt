/*
 * Tests InstallerHelper in three roles: as the store of a persisted installation file, as a cache
 * of services availability checks, and as the continuation that fetches remote settings. The
 * installation tests write and read JSON under the app's no-backup directory and check that an
 * older file is moved out of the files directory. The settings tests serve responses from
 * MockWebServer and inspect the shared cache file and the preferences captured by the wrapping
 * context.
 */
package app.net.install

import android.content.*
import android.content.pm.PackageInfo
import apiclient.ServiceClient
import appcore.AppInstance
import closures.IndexedClosure
import com.google.android.gms.internal.firebase_auth_api.x1_2
import com.google.android.gms.tasks.TaskCompletionSource
import flows.SettingsParser
import installations.InstallationEntry
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import settings.SettingsFetcher
import settingsdata.*
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class InstallationAndSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cache = File(context.filesDir, "settings.json")
    /**
     * Set only when the controller asks the context for preferences, so null means they were never
     * requested.
     */
    private var prefs: SharedPreferences? = null

    /**
     * The file name embeds the app's persistence key, so each AppInstance gets its own file.
     */
    private fun fileOf(app: AppInstance, dir: File) = File(dir, "PersistedInstallation.${app.persistenceKey()}.json")

    private fun read(app: AppInstance) = InstallerHelper(6, null, app).readInstallation()

    /** then() against [url]; the context records the preferences it hands out. */
    private fun settingsFrom(url: String): x1_2 {
        val ctx = object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String?, mode: Int) = super.getSharedPreferences(name, mode).also { prefs = it }
        }
        val controller = x1_2(ctx, SettingsRequest("i1"), SettingsParser(), IndexedClosure(cache, 0), AtomicReference(),
            AtomicReference(TaskCompletionSource()))
        // then completes at once with a null result whether or not the fetch succeeds, so the
        // tests judge the outcome by its side effects.
        val done = InstallerHelper(7, SettingsFetcher(url, Executors.newSingleThreadExecutor()), controller).then(null)
        assertTrue(done.isComplete && done.result == null)
        return controller
    }

    @Test
    fun installationRoundTrips() {
        val app = AppInstance(context, "app", "1:2:android:3")
        val helper = InstallerHelper(6, null, app)
        assertEquals(fileOf(app, context.noBackupFilesDir), helper.getInstallationFile())
        // A full entry and one made of nulls and zeros both survive a write and a read unchanged.
        for (e in listOf(InstallationEntry("f1", 4, "a", "r", 3600, 1000, null), InstallationEntry("f2", 2, null, null, 0, 0, "e"))) {
            helper.writeInstallation(e)
            assertEquals(e, read(app))
        }
    }

    @Test
    fun legacyFileMovesAndBadFilesReadAsDefaults() {
        val app = AppInstance(context, "old", "id")
        val legacy = fileOf(app, context.filesDir).apply { writeText("""{"Fid":"f0","Status":3,"ExpiresInSecs":5}""") }
        // Only Fid, Status and ExpiresInSecs are present: missing fields read as null or 0, and
        // status 3 reads back as 4.
        assertEquals(InstallationEntry("f0", 4, null, null, 5, 0, null), read(app))
        // Reading moves the file, which vanishes from filesDir and appears under noBackupFilesDir.
        assertTrue(!legacy.exists() && fileOf(app, context.noBackupFilesDir).exists())
        val fresh = AppInstance(context, "new", "id")
        val file = fileOf(fresh, context.noBackupFilesDir)
        val empty = InstallationEntry(null, 1, null, null, 0, 0, null)
        // A missing file and a non-JSON file both read as the empty entry with status 1.
        assertEquals(empty, read(fresh))
        file.writeText("not json")
        assertEquals(empty, read(fresh))
        file.writeText("""{"Status":7}""")
        // Status 7 makes the read throw ArrayIndexOutOfBoundsException, while 3 was accepted
        // above.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { read(fresh) }
        fresh.delete()
        // After the AppInstance is deleted, asking for the file fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { InstallerHelper(6, null, fresh).getInstallationFile() }
    }

    @Test
    fun secondThreadWaitsForTheLegacyMove() {
        var seen: Boolean? = null
        var other: Thread? = null
        lateinit var helper: InstallerHelper
        val app = AppInstance(object : ContextWrapper(context) {
            // The first getFilesDir call, made while the legacy file is checked, starts a second
            // thread asking for the file and waits up to 300 ms for it; the null check ensures
            // only one such thread starts.
            override fun getFilesDir(): File = super.getFilesDir().also {
                if (other == null) other = thread { seen = helper.getInstallationFile().exists() }.apply { join(300) }
            }
        }, "race", "id")
        fileOf(app, context.filesDir).writeText("""{"Fid":"f0"}""")
        helper = InstallerHelper(6, null, app)
        helper.getInstallationFile()
        other!!.join()
        // The second thread saw the file existing, so its call did not return before the move
        // finished.
        assertEquals(true, seen)
    }

    private fun client(v: Int) = object : ServiceClient { override fun minimumVersion() = v }

    @Test
    fun servicesAvailabilityIsAskedCachedAndInferred() {
        val slots = InstallerHelper()
        val find = { v: Int -> slots.findSlot(context, client(v)) }
        val pm = shadowOf(context.packageManager)
        // Without the package installed the answer is 1.
        assertEquals(1, find(20))
        pm.installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 30 })
        // After version 30 is installed, 20 keeps its earlier answer 1, 25 gets 0, and 40, above
        // the installed version, gets 2.
        assertEquals(listOf(1, 0, 2), listOf(20, 25, 40).map(find))
        pm.deletePackage("com.google.android.gms")
        // With the package removed, 22 still gets 0, like the earlier 25, while 26 gets 1.
        assertEquals(listOf(0, 1), listOf(22, 26).map(find))
        // A null context throws NullPointerException.
        assertThrows(NullPointerException::class.java) { slots.findSlot(null, client(1)) }
    }

    @Test
    fun fetchedSettingsAreCachedAndPublished() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"cache_duration":60,"on":true}"""))
        val before = System.currentTimeMillis()
        val controller = settingsFrom(server.url("/s").toString())
        val settings = controller.J.get() as Settings
        assertSame(settings, controller.K.get().task.result)
        // The expiry is at least the fetch time plus cache_duration seconds, so 60 s adds 60 000
        // ms.
        assertTrue(settings.expiresAt >= before + 60_000)
        val cached = JSONObject(cache.readText())
        // The cache file keeps the fetched JSON plus the computed expires_at.
        assertTrue(cached.getBoolean("on") && cached.getLong("expires_at") == settings.expiresAt)
        assertEquals("i1", prefs!!.getString("existing_instance_identifier", null))
        // The instance identifier is sent as the instance query parameter.
        assertEquals("/s?instance=i1", server.takeRequest().path)
        server.shutdown()
    }

    @Test
    fun failedFetchChangesNothing() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        val url = server.url("/s").toString()
        // The first pass gets a 500 reply, and the second runs after shutdown, so its connection
        // fails; both leave the cache file, preferences, J and K's task unset.
        repeat(2) {
            val controller = settingsFrom(url)
            assertTrue(!cache.exists() && prefs == null && controller.J.get() == null && !controller.K.get().task.isComplete)
            server.shutdown()
        }
    }
}
