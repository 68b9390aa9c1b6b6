/*
 * Links fragment managers and fragments: each manager state makes a lifecycle dispatcher over
 * itself, and a fragment returns the manager it sits in.
 */
package fragments

import app.net.install.InstallerHelper

/** A fragment manager's state; its dispatcher passes lifecycle events to the parent fragment's manager first. */
class ManagerState(@JvmField val parentFragment: FragmentNode?) {
    @JvmField
    val lifecycleDispatcher = InstallerHelper(this)
}

/** A fragment in the manager it sits in. */
class FragmentNode(private val manager: ManagerState) {
    fun parentManager(): ManagerState = manager
}
