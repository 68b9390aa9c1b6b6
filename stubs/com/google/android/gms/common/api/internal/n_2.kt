// Stand-in for the services library's two-argument remote call (obfuscated name).
package com.google.android.gms.common.api.internal

interface n_2 {
    fun accept(user: Any?, secret: Any?)
}
