/*
 * Tests InstallerHelper in two roles: as a loader manager bound to an activity and a
 * ViewModelStore, and as a fragment lifecycle dispatcher inside nested managers. For the loader
 * manager it checks the dump and toString output. The dump test places loader entries directly
 * into the model and compares the full indented text, which is built with identity hash codes in
 * hex.
 */
package app.net.install

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStore
import fragments.FragmentNode
import fragments.ManagerState
import loaders.Loader
import loaders.LoaderInfo
import loaders.LoaderObserver
import loaders.LoaderViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LoadersAndFragmentsTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Matches the hex identity hash that toString and dump print for objects.
     */
    private fun hex(o: Any) = Integer.toHexString(System.identityHashCode(o))

    private fun dump(helper: InstallerHelper) = StringWriter().also { helper.dump("  ", PrintWriter(it, true)) }.toString()

    @Test
    fun dumpsLoadersOfTheStoresModel() {
        val store = ViewModelStore()
        val helper = InstallerHelper(activity, store)
        val model = helper.delegate as LoaderViewModel
        // A second helper on the same store reuses the same LoaderViewModel.
        assertSame(model, InstallerHelper(activity, store).delegate)
        // With no loaders, dump prints nothing.
        assertEquals("", dump(helper))
        assertEquals("LoaderManager{${hex(helper)} in FragmentActivity{${hex(FragmentActivity::class.java)}}}", helper.toString())
        val received = ArrayList<Any?>()
        val shown = LoaderInfo(7, Loader("l"), LoaderObserver { received.add(it) })
        // Observing on the already set-up activity makes the value set next reach the observer at
        // once, hence mDeliveredData=true and the received list.
        shown.observe(activity, shown.observer!!)
        shown.value = "data"
        // This entry has no observer, so no mCallbacks block and mStarted=false, although its
        // loader itself is started with task t.
        val running = LoaderInfo(2, Loader(null).apply { started = true; task = "t" }, null)
        model.loaders.put(7, shown)
        model.loaders.put(2, running)
        // Entries are listed by ascending id, #2 before #7 though 7 was put first; mData shows the
        // value's class name and hex hash rather than its text.
        val expected = """
              Loaders:
                #2: $running
                  mId=0 mArgs=null
                  mLoader=${running.loader}
                    mId=0 mListener=null
                    mStarted=true mContentChanged=false mProcessingChange=false
                    mTask=t waiting=false
                  mData=null
                  mStarted=false
                #7: $shown
                  mId=0 mArgs=null
                  mLoader=${shown.loader}
                    mId=0 mListener=l
                  mCallbacks=${shown.observer}
                    mDeliveredData=true
                  mData=String{${hex(String::class.java)}}
                  mStarted=true
            """.trimIndent().prependIndent("  ")
        // trimEnd drops the dump's trailing line break.
        assertEquals(expected, dump(helper).trimEnd())
        assertEquals(listOf<Any?>("data"), received)
    }

    @Test
    fun dispatchReachesRootManagerFirst() {
        val root = ManagerState(null)
        val child = ManagerState(FragmentNode(root))
        val f = FragmentNode(child)
        // Calls are made on the child's dispatcher, whose manager has root as its parent.
        val d = child.lifecycleDispatcher
        val calls = listOf<(Boolean) -> Unit>(
            { d.dispatchPreAttach(f, it) }, { d.dispatchAttach(f, it) }, { d.dispatchCreate(f, it) },
            { d.dispatchActivityCreated(f, it) }, { d.dispatchStart(f, it) }, { d.dispatchResume(f, it) },
            { d.dispatchPreResume(f, it) }, { d.dispatchPause(f, it) }, { d.dispatchStop(f, it) },
            { d.dispatchSaveInstanceState(f, Bundle(), it) }, { d.dispatchViewDestroyed(f, it) },
            { d.dispatchDestroy(f, it) }, { d.dispatchViewCreated(f, View(activity), it) }, { d.dispatchDetach(f, it) },
        )
        // With no listeners registered, every dispatch completes.
        calls.forEach { it(false) }
        // A null entry in the root dispatcher's listener list makes every child dispatch throw,
        // showing that each one reaches the root's listeners.
        @Suppress("UNCHECKED_CAST")
        (root.lifecycleDispatcher.delegate as CopyOnWriteArrayList<Any?>).add(null)
        calls.forEach { assertThrows(NullPointerException::class.java) { it(false) } }
    }
}
