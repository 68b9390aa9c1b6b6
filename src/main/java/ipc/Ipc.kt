package ipc

import android.os.IBinder

/** The compat messenger over a remote binder. */
class CompatMessenger(@JvmField val binder: IBinder)
