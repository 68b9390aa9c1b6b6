/*
 * Tests InstallerHelper both as an OkHttp callback that decodes callable responses and as a
 * credential sign-in callback, under Robolectric. Calls go through OkHttp to a MockWebServer. A
 * TaskCompletionSource and a latch then block the test until the callback finishes the task.
 * Sign-in results come back through a Continuation that is invoked during the callback. Failures
 * are flattened into code, message and details, so one equality check covers each case.
 */
package app.net.install

import android.net.Uri
import android.os.Bundle
import callables.*
import callables.ErrorCode.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import credentialerrors.*
import credentials.*
import okhttp3.*
import okhttp3.mockwebserver.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import signin.*
import signin.SignInErrorType.*
import java.util.concurrent.*
import kotlin.coroutines.*

@RunWith(RobolectricTestRunner::class)
class CallsAndSignInTest {
    /** The data, or the failure's [code, message, details]; a null answer: nothing listens. */
    private fun call(answer: MockResponse?, client: OkHttpClient = OkHttpClient()): Any? {
        val server = MockWebServer().apply { answer?.let(::enqueue) }
        // With no answer, the server is shut down as soon as its URL is known, so the request
        // fails to connect instead of waiting for a reply.
        val url = server.url("/").also { if (answer == null) server.shutdown() }
        val source = TaskCompletionSource<Any?>()
        val done = CountDownLatch(1)
        // The listener runs on whichever thread completes the task, and the latch lets the test
        // block until that happens.
        source.task.addOnCompleteListener({ it.run() }) { done.countDown() }
        client.newCall(Request.Builder().url(url).build()).enqueue(InstallerHelper(1, source, null))
        // The wait is capped at nine seconds; the silent-server case below relies on the client's
        // own 300 ms read timeout ending the call first.
        done.await(9, TimeUnit.SECONDS)
        server.shutdown()
        // A failed task yields its CallFailure, otherwise the CallResult's data is returned, so
        // both outcomes compare with a single assertEquals.
        val e = source.task.exception as CallFailure? ?: return (source.task.result as CallResult).data
        return listOf(e.code, e.message, e.details)
    }

    private fun answer(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    private fun signIn(deliver: (InstallerHelper) -> Unit): Any? {
        var got: Any? = null
        // The continuation stores the result synchronously, so got is set only if InstallerHelper
        // delivers it during the deliver call; a failure result would be rethrown by getOrThrow.
        deliver(InstallerHelper(3, Continuation<Any?>(EmptyCoroutineContext) { got = it.getOrThrow() }, SignInRequest(null)))
        return got
    }

    @Test
    fun callResultsCarryDecodedData() {
        // The payload may sit under data or under result; JSON arrays and nulls decode to Kotlin
        // lists and nulls.
        assertEquals(mapOf("a" to listOf(1, "x", null)), call(answer(200, """{"data":{"a":[1,"x",null]}}""")))
        assertEquals(5, call(answer(200, """{"result":5}""")))
    }

    @Test
    fun failedCallsCarryCodeMessageAndDetails() {
        // A JSON object with neither data nor result fails as INTERNAL with no details; for
        // invalid JSON only code and message are checked.
        assertEquals(listOf(INTERNAL, "Response is missing data field.", null), call(answer(200, "{}")))
        assertEquals(listOf(INTERNAL, "Response is not valid JSON object."), (call(answer(200, "not json")) as List<*>).take(2))
        val notFound = """{"error":{"status":"NOT_FOUND","message":"no fn","details":{"k":1}}}"""
        assertEquals(listOf(NOT_FOUND, "no fn", mapOf("k" to 1)), call(answer(404, notFound)))
        // An unknown status falls back to INTERNAL, and a missing message defaults to the code's
        // name.
        assertEquals(listOf(INTERNAL, "INTERNAL", null), call(answer(500, """{"error":{"status":"BOGUS"}}""")))
        // With an empty body the code comes from the HTTP status, so 403 gives PERMISSION_DENIED.
        assertEquals(listOf(PERMISSION_DENIED, "PERMISSION_DENIED", null), call(answer(403, "")))
        val quick = OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build()
        val silent = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        // A read timeout maps to DEADLINE_EXCEEDED, while a refused connection maps to INTERNAL.
        assertEquals(listOf(DEADLINE_EXCEEDED, INTERNAL), listOf(call(silent, quick), call(null)).map { (it as List<*>)[0] })
    }

    @Test
    fun idTokenCredentialSignsIn() {
        val pic = "http://127.0.0.1/p"
        val data = GoogleIdTokenCredential.Builder().setId("id").setIdToken("t").setDisplayName("A B").setFamilyName("B")
            .setGivenName("A").setProfilePictureUri(Uri.parse(pic)).build().data
        val credential = CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)
        // Fields land in the order id, display name, family name, given name, token, then the
        // picture URI as a string.
        assertEquals(SignInSuccess(SignInAccount("id", "A B", "B", "A", "t", pic)), signIn { it.onResult(CredentialResponse(credential)) })
    }

    @Test
    fun otherCredentialsAndErrorsFail() {
        val other = CustomCredential("other", Bundle())
        // A credential of any other type fails, and its toString is embedded in the message.
        assertEquals(SignInFailure(UNEXPECTED_CREDENTIAL_TYPE, "Unexpected credential type: $other", null),
            signIn { it.onResult(CredentialResponse(other)) })
        val errors = mapOf(CancellationError("c") to CANCELED, InterruptedError("i") to INTERRUPTED,
            ProviderConfigurationError("p") to PROVIDER_CONFIGURATION_ISSUE, UnsupportedError("u") to UNSUPPORTED,
            NoCredentialError("n") to NO_CREDENTIAL, CredentialException("x") to SignInErrorType.UNKNOWN)
        // Each credential error class maps to one SignInErrorType and keeps its message; the
        // CredentialException base class maps to UNKNOWN.
        for ((e, type) in errors) assertEquals(SignInFailure(type, e.message, null), signIn { it.onError(e) })
    }
}
