// Stand-in for the services library's listener key (obfuscated name).
package com.google.android.gms.common.api.internal

class j(private val id: String) {
    fun a(): String = id
}
