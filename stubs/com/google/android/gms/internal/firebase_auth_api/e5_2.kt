// Stand-in for the services library's registration box (obfuscated name); `b` is the current listener holder.
package com.google.android.gms.internal.firebase_auth_api

import com.google.android.gms.common.api.internal.ListenerHolder

class e5_2(@JvmField var b: Any?) {
    fun t(): ListenerHolder<*> = b as ListenerHolder<*>
}
