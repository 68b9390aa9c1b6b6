// Stand-in for the services library's no-op check hook (obfuscated name).
package com.google.android.gms.internal.measurement

object rb_2 {
    @JvmStatic
    fun q() {
    }
}
