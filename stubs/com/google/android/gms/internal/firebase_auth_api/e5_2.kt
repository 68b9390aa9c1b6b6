// Stand-in for the services library's registration box (obfuscated name); `b` is the current listener holder.
package com.google.android.gms.internal.firebase_auth_api

import com.google.android.gms.common.api.internal.l_2

class e5_2(@JvmField var b: Any?) {
    fun t(): l_2 = b as l_2
}
