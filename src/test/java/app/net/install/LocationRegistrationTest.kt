/*
 * Tests InstallerHelper registering a location listener with a client. The client chooses between
 * a callback request and an older update request by the version of a service feature. register
 * wraps a holder in e5_2 and passes the client and a completion source to accept. The service then
 * records each request code with its arguments.
 */
package app.net.install

import android.os.Looper
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.common.api.internal.ListenerHolders
import com.google.android.gms.internal.firebase_auth_api.e5_2
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.TaskCompletionSource
import locationipc.LocationServiceClient
import locationipc.RegistrationRequest
import locationipc.UpdateRequest
import locationservice.LocationServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import services.ServiceFeature

@RunWith(RobolectricTestRunner::class)
class LocationRegistrationTest {
    private val listener = Any()
    /**
     * Both holders made by holder share this key, since the listener and its tag are the same.
     */
    private val key = ListenerHolders.createListenerKey(listener, "listener-1")
    private val request = LocationRequest.Builder(5000L).build()

    private fun register(client: LocationServiceClient, holder: ListenerHolder<*>): Pair<e5_2, TaskCompletionSource<Void?>> {
        val box = e5_2(holder)
        val task = TaskCompletionSource<Void?>()
        InstallerHelper(13, box, request).accept(client, task)
        return box to task
    }

    private fun holder() = ListenerHolders.createListenerHolder(listener, Looper.getMainLooper(), "listener-1")

    @Test
    fun callbackPathRegistersNewTransport() {
        val service = LocationServiceStandIn()
        val client = LocationServiceClient(service, arrayOf(ServiceFeature("location_updates_with_callback", 1L)))
        val (box, task) = register(client, holder())
        val (code, carried) = service.received.single()
        // Feature version 1 selects request code 88, which carries a RegistrationRequest and the
        // LocationRequest.
        assertEquals(88, code)
        val registration = carried[0] as RegistrationRequest
        // The client stores a transport under the key, holding box, and the same transport travels
        // in the request along with the key's id string.
        assertSame(box, client.listeners[key]!!.holder)
        assertSame(client.listeners[key], registration.transport)
        assertEquals(key.toIdString(), registration.key)
        assertEquals(5000L, (carried[1] as LocationRequest).intervalMillis)
        assertTrue(task.task.isSuccessful)
    }

    @Test
    fun olderPathReusesTransportForSameKey() {
        val service = LocationServiceStandIn()
        val client = LocationServiceClient(service, arrayOf(ServiceFeature("location_updates_with_callback", 0L)))
        val first = holder()
        val (box, task1) = register(client, first)
        val transport = client.listeners[key]
        val second = holder()
        val (_, task2) = register(client, second)
        // Feature version 0 sends code 59 for both registrations.
        assertEquals(listOf(59, 59), service.received.map { it.first })
        val update = service.received[1].second[0] as UpdateRequest
        // The second registration reuses the transport already stored for the key instead of
        // creating a new one.
        assertSame(transport, client.listeners[key])
        assertSame(transport, update.transport)
        assertEquals(request.intervalMillis, update.wrapper!!.request!!.intervalMillis)
        assertSame(second, box.b)
        // After the second registration the first holder's listenerKey reads null, and both tasks
        // still succeed.
        assertNull(first.listenerKey)
        assertTrue(task1.task.isSuccessful && task2.task.isSuccessful)
    }
}
