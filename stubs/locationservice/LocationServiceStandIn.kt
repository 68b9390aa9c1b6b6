// Stand-in for the device's location service (a host, not rebuilt): reads each request and reports success to its callback.
package locationservice

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.location.LocationRequest
import locationipc.LocationServiceProxy
import locationipc.RegistrationRequest
import locationipc.UpdateRequest
import locationipc.readTyped

/**
 * Handles only codes 88 and 59, logging their parcelables into received, then sends the callback
 * one one-way transaction carrying status 0; it never delivers locations.
 */
class LocationServiceStandIn : Binder() {
    /** Each transaction's code and what it carried, in order. */
    @JvmField
    val received = ArrayList<Pair<Int, List<Any?>>>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 88 && code != 59) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(LocationServiceProxy.DESCRIPTOR)
        val callback: IBinder
        if (code == 88) {
            val registration = data.readTyped(RegistrationRequest.CREATOR)
            val request = data.readTyped(LocationRequest.CREATOR)
            callback = data.readStrongBinder()
            received.add(code to listOf(registration, request))
        } else {
            val update = data.readTyped(UpdateRequest.CREATOR)!!
            callback = update.callback!!
            received.add(code to listOf(update))
        }
        val status = Parcel.obtain()
        status.writeInt(0)
        callback.transact(FIRST_CALL_TRANSACTION, status, null, FLAG_ONEWAY)
        status.recycle()
        reply?.writeNoException()
        return true
    }
}
