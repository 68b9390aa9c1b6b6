// Stand-in for the services library's listener holder (obfuscated name); `a` is its key.
package com.google.android.gms.common.api.internal

class l_2(@JvmField var a: Any?)
