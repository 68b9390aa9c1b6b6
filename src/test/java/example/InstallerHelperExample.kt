/*
 * Shows three separate uses of InstallerHelper, each reached through a different constructor: a
 * toString builder fed with value and name pairs, a factory lookup that builds an instance for the
 * SortedSet interface key, and an installation store that writes an entry to its file and reads it
 * back. Nothing is asserted; results are only printed.
 */
package example

import app.net.install.InstallerHelper
import appcore.AppInstance
import installations.InstallationEntry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import typekeys.TypeKey

/** Builds InstallerHelper as app code would for a few jobs and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class InstallerHelperExample {
    @Test
    fun run() {
        val text = InstallerHelper(this)
        // addParam takes the value first and its name second.
        text.addParam(3, "id")
        text.addParam("x", "name")
        println("toString: $text")

        val factories = InstallerHelper(20, HashMap<Any?, Any?>(), ArrayList<Any?>())
        val set = factories.createAdapter(TypeKey(java.util.SortedSet::class.java))?.construct()
        println("SortedSet built as: ${set?.javaClass?.name}")

        val app = AppInstance(RuntimeEnvironment.getApplication(), "example", "1:42:android:abc")
        val store = InstallerHelper(0, null, app)
        store.writeInstallation(InstallationEntry("fid-1", 4, "auth", "refresh", 3600, 1000, null))
        println("file: ${store.getInstallationFile().name}")
        println("read back: ${store.readInstallation()}")
    }
}
