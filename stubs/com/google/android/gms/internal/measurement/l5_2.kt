// Stand-in for the services library's binder-proxy base (obfuscated name).
package com.google.android.gms.internal.measurement

import android.os.IBinder
import android.os.Parcel

/**
 * Writes the interface token, transacts synchronously, rethrows remote exceptions, recycles both
 * parcels.
 */
open class l5_2(private val remote: IBinder, private val descriptor: String) {
    fun I(): Parcel {
        val data = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        return data
    }

    fun K(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
