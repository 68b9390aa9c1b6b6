package fragments

import androidx.fragment.app.FragmentActivity
import app.net.install.InstallerHelper

/** Holds the activity that hosts the fragments. */
class FragmentHost(@JvmField val activity: FragmentActivity)

/** A fragment manager's state; its dispatcher passes lifecycle events to the parent fragment's manager first. */
class ManagerState(@JvmField val parentFragment: FragmentNode?, @JvmField val host: FragmentHost) {
    @JvmField
    val lifecycleDispatcher = InstallerHelper(this)
}

/** A fragment in the manager it sits in. */
class FragmentNode(private val manager: ManagerState) {
    fun parentManager(): ManagerState = manager
}
