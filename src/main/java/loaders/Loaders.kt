/*
 * Keeps loaders in a view model, keyed by int id in an ArrayBackedMap, so they survive
 * configuration changes. The shared FACTORY builds that view model for a ViewModelProvider. Each
 * LoaderInfo is live data holding a loader's last result, and its LoaderObserver forwards changes
 * to the caller while marking that data was delivered.
 */
package loaders

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import collections.ArrayBackedMap

/** Keeps one owner's loaders by id across configuration changes. */
class LoaderViewModel : ViewModel() {
    /**
     * Starts at capacity 0, so the first put grows it to 4.
     */
    @JvmField
    val loaders = ArrayBackedMap(0)

    companion object {
        @JvmField
        val FACTORY: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Ignores modelClass and always returns a new LoaderViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LoaderViewModel() as T
        }
    }
}

/** A loader's state flags and its running tasks. */
class Loader(@JvmField val listener: Any?) {
    @JvmField
    var started = false

    @JvmField
    var contentChanged = false

    @JvmField
    var abandoned = false

    @JvmField
    var reset = false

    @JvmField
    var task: Any? = null

    /**
     * A separate field from task, so one task can be cancelling while another is set.
     */
    @JvmField
    var cancellingTask: Any? = null
}

/** Passes a loader's data on to the caller's callbacks and records that it did. */
class LoaderObserver(private val callbacks: Observer<Any?>) : Observer<Any?> {
    @JvmField
    var deliveredData = false

    override fun onChanged(t: Any?) {
        // Set before forwarding, so it is already true even if the callback throws.
        deliveredData = true
        callbacks.onChanged(t)
    }
}

/** One loader under its id; the value is the loader's last data. */
class LoaderInfo(private val id: Int, @JvmField val loader: Loader, @JvmField val observer: LoaderObserver?) :
    MutableLiveData<Any?>() {
    /**
     * Hex identity hashes tell instances apart; for example, LoaderInfo{1a2b3c #0 :
     * Loader{4d5e6f}}.
     */
    override fun toString(): String = "LoaderInfo{" + Integer.toHexString(System.identityHashCode(this)) + " #" + id +
        " : " + loader.javaClass.simpleName + "{" + Integer.toHexString(System.identityHashCode(loader)) + "}}"
}
