/** Client side of the location service's binder protocol: proxy, listener transport, requests, callbacks. */
package locationipc

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.internal.firebase_auth_api.e5_2
import com.google.android.gms.internal.measurement.l5_2
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.TaskCompletionSource
import services.ServiceFeature

/** A connection to the location service: its binder and the features it reports. */
class LocationServiceClient(binder: IBinder, private val features: Array<ServiceFeature>?) {
    /**
     * Maps each listener key to the transport registered for it; callers fill this map, not this
     * class.
     */
    @JvmField
    val listeners: MutableMap<ListenerHolder.ListenerKey<*>, ListenerTransport> = HashMap()
    /**
     * Built once per client, so service() always returns the same proxy.
     */
    private val proxy = LocationServiceProxy(binder)

    /**
     * May be null when the service reported no features.
     */
    fun availableFeatures(): Array<ServiceFeature>? = features

    fun service(): LocationServiceProxy = proxy
}

/**
 * The descriptor is passed with the binder to the base proxy, and both ends of the binder
 * interface must use the same string.
 */
class LocationServiceProxy(binder: IBinder) : l5_2(binder, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "locationipc.ILocationService"
    }
}

/** The binder the service delivers updates to; `holder` is the registration it serves. */
class ListenerTransport(@JvmField val holder: e5_2) : Binder()

/**
 * Writes a nullable Parcelable behind a presence flag: 0 for null, or 1 followed by its fields.
 * readTyped reads the same layout.
 */
object ParcelWriter {
    @JvmStatic
    fun writeTyped(p: Parcel, value: Parcelable?) {
        if (value == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            // Flags 0 writes the value without the return-value hint.
            value.writeToParcel(p, 0)
        }
    }
}

/**
 * Reads the flag that writeTyped wrote; any value but 0 means a value follows, read by the given
 * creator.
 */
internal fun <T> Parcel.readTyped(creator: Parcelable.Creator<T>): T? =
    if (readInt() == 0) null else creator.createFromParcel(this)

/**
 * The class loader that readValue uses to resolve the classes of untyped values.
 */
private val loader = ParcelWriter::class.java.classLoader

/**
 * Builds a Parcelable.Creator from a read lambda; the reified T lets newArray make a typed array.
 */
private inline fun <reified T> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(p: Parcel): T = read(p)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}

/**
 * Five fields are written in a fixed order and CREATOR reads them back in the same order, so
 * adding a field means changing both.
 */
class RegistrationRequest(
    @JvmField val type: Int, @JvmField val previous: IBinder?, @JvmField val transport: IBinder?,
    @JvmField val extra: Any?, @JvmField val key: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeInt(type); p.writeStrongBinder(previous); p.writeStrongBinder(transport)
        p.writeValue(extra); p.writeString(key)
    }

    companion object {
        /**
         * Reads in write order, so the two readStrongBinder calls return previous and then
         * transport.
         */
        @JvmField
        val CREATOR = creator { RegistrationRequest(it.readInt(), it.readStrongBinder(), it.readStrongBinder(), it.readValue(loader), it.readString()) }
    }
}

/**
 * Parcel layout: the flagged request, the untyped extra, four flags as one boolean array, then the
 * expiry time.
 */
class RequestWrapper(
    @JvmField val request: LocationRequest?, @JvmField val extra: Any?, @JvmField val hideFromOps: Boolean,
    @JvmField val forceCoarse: Boolean, @JvmField val exemptThrottle: Boolean, @JvmField val bypass: Boolean,
    @JvmField val expireAt: Long
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        ParcelWriter.writeTyped(p, request); p.writeValue(extra)
        // The flags go as one array in this order, and CREATOR indexes b[0] to b[3] the same way;
        // reordering either side swaps their meanings.
        p.writeBooleanArray(booleanArrayOf(hideFromOps, forceCoarse, exemptThrottle, bypass)); p.writeLong(expireAt)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // Each read must match the position of its write in writeToParcel.
            val request = it.readTyped(LocationRequest.CREATOR)
            val extra = it.readValue(loader)
            // createBooleanArray returns null only when a negative length was written; this class
            // always writes four flags.
            val b = it.createBooleanArray()!!
            RequestWrapper(request, extra, b[0], b[1], b[2], b[3], it.readLong())
        }
    }
}

/**
 * Seven fields in order: operation, the flagged wrapper, listener, transport binder, pending,
 * callback binder and key.
 */
class UpdateRequest(
    @JvmField val operation: Int, @JvmField val wrapper: RequestWrapper?, @JvmField val listener: Any?,
    @JvmField val transport: IBinder?, @JvmField val pending: Any?, @JvmField val callback: IBinder?,
    @JvmField val key: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeInt(operation); ParcelWriter.writeTyped(p, wrapper); p.writeValue(listener)
        p.writeStrongBinder(transport); p.writeValue(pending); p.writeStrongBinder(callback); p.writeString(key)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // The nested wrapper is read by RequestWrapper.CREATOR behind the same 0/1 flag that
            // writeTyped wrote.
            UpdateRequest(it.readInt(), it.readTyped(RequestWrapper.CREATOR), it.readValue(loader), it.readStrongBinder(),
                it.readValue(loader), it.readStrongBinder(), it.readString())
        }
    }
}

/** Completes the task when the service reports a status int: 0 sets `value` as the result, else fails it. */
open class StatusCallback(private val value: Any?, private val task: TaskCompletionSource<*>) : Binder() {
    /**
     * Handles only FIRST_CALL_TRANSACTION; any other code goes to Binder's default handling.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        // The payload is one int: status 0 completes the task with value, and any other status,
        // for example 7, fails it with "location service status 7".
        val status = data.readInt()
        if (status == 0) {
            (task as TaskCompletionSource<Any?>).trySetResult(value)
        } else {
            // The trySet calls ignore a report that arrives after the task is complete, so a
            // repeated callback does not throw.
            task.trySetException(IllegalStateException("location service status $status"))
        }
        // Returns true so the caller sees the transaction as handled.
        return true
    }
}

/**
 * A status callback that completes with null on success and holds the transport it was made for.
 */
class CompletionCallback(task: TaskCompletionSource<*>, @JvmField val transport: ListenerTransport) : StatusCallback(null, task)
