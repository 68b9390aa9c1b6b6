/*
 * Bundles many unrelated roles in one class: completing HTTP call tasks and sign-in results,
 * choosing instance factories for reflective construction, storing an installation record as JSON,
 * caching service availability, forwarding key events, trimming stack traces, filtering manifests,
 * wrapping flows, registering location listeners, relaying fragment lifecycle events, dumping
 * loaders, caching fetched settings and setting up streaming tracks. Each constructor sets kind to
 * a fixed number and stores role objects in target and delegate. Only collect and toString branch
 * on kind; most other methods cast those two fields to the types their matching constructor
 * stored, so calling a method on an instance built for another role fails at the cast.
 * writeInstallation and readInstallation both go through getInstallationFile and must agree on the
 * JSON keys and on Status being an ordinal. Locks are taken only in getInstallationFile, findSlot
 * and accept.
 */
package app.net.install

import adapters.ModelProvider
import adapters.ReplyBridge
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import apiclient.Requirements
import apiclient.ServiceClient
import appcore.AppInstance
import authapi.AuthRegistry
import authapi.AuthState
import callables.CallFailure
import callables.CallResult
import callables.ErrorCode
import callbacks.Results
import closing.CloseUtils
import closures.IndexedClosure
import collect.Capacity
import collect.Checks
import collect.Items
import collections.ArrayBackedMap
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.internal.firebase_auth_api.e0_2
import com.google.android.gms.internal.firebase_auth_api.e5_2
import com.google.android.gms.internal.firebase_auth_api.x1_2
import com.google.android.gms.internal.measurement.l5_2
import com.google.android.gms.internal.measurement.rb_2
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import common.FormatException
import common.ReplyCallback
import composite.CompositeValue
import conditions.Condition
import construction.EnumMapFactory
import construction.InstanceFactory
import construction.TypeSupport
import credentialerrors.CancellationError
import credentialerrors.CredentialException
import credentialerrors.InterruptedError
import credentialerrors.NoCredentialError
import credentialerrors.ProviderConfigurationError
import credentialerrors.UnsupportedError
import credentialparsing.IdTokenParser
import credentials.CredentialCallback
import credentials.CredentialResponse
import credentials.CustomCredential
import enums.EnumOrdinals
import errors.Failures
import extractor.OutputSink
import extractor.SeekInfo
import extractor.TrackSink
import failures.FailingFactory
import fetching.FetchTask
import flows.ConditionalCollector
import flows.DataStream
import flows.SettingsParser
import flows.StreamCollector
import flows.Streams
import fragments.FragmentNode
import fragments.ManagerState
import helpers.Guards
import installations.InstallationEntry
import instancing.FallbackFactory
import ipc.CompatMessenger
import jobs.ParentJob
import keyboard.KeyEventSender
import loaders.LoaderInfo
import loaders.LoaderViewModel
import locationipc.CompletionCallback
import locationipc.ListenerTransport
import locationipc.LocationServiceClient
import locationipc.ParcelWriter
import locationipc.RegistrationRequest
import locationipc.RequestWrapper
import locationipc.StatusCallback
import locationipc.UpdateRequest
import manifests.FilterableManifest
import nullness.NullFailures
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import ordering.OrderedStrategy
import org.json.JSONException
import org.json.JSONObject
import parsing.ManifestParser
import platform.PlatformUtil
import reflection.ReflectionSupport
import registry.Registrable
import replies.ReplyHandler
import results.PendingResult
import sampling.DiscardingSink
import serialization.ErrorCodes
import serialization.ResponseSerializer
import services.ServiceAvailability
import services.ServiceFeature
import settings.SettingsFetcher
import settingsdata.SettingsRequest
import signin.SignInAccount
import signin.SignInErrorType
import signin.SignInFailure
import signin.SignInRequest
import signin.SignInSuccess
import sources.DataSourceStream
import strategies.ListStrategy
import strategies.QueueStrategy
import strategies.SetStrategy
import streamcontrol.AbortException
import streaming.HostTask
import streaming.MediaDescription
import streaming.MediaSourceState
import streaming.PlaybackHost
import streaming.SessionClient
import streaming.SessionDescription
import streaming.SessionTiming
import streaming.TimeRange
import streaming.TrackLoadInfo
import streaming.TrackSpec
import sync.LockMarkers
import sync.Lockable
import text.StringJoin
import trimming.StackTrimmer
import typekeys.TypeKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InterruptedIOException
import java.io.PrintWriter
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Arrays
import java.util.EnumMap
import java.util.EnumSet
import java.util.Objects
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference

class InstallerHelper : Registrable, ManifestParser, Callback, CredentialCallback, DataStream, OutputSink,
    RemoteCall<LocationServiceClient, TaskCompletionSource<Void?>>,
    SuccessContinuation<Any?, Void?>, StackTrimmer, Lockable {

    /**
     * Set once by each constructor to a fixed number, for example 8 for the flow wrapper, 13 for
     * the loader manager and 21 for the parameter list; collect and toString switch on it.
     */
    @JvmField
    val kind: Int

    /**
     * Primary role object, such as the TaskCompletionSource for HTTP replies, the SparseIntArray
     * cache in findSlot or the resolved installation File, which getInstallationFile stores here
     * after its first lookup.
     */
    @JvmField
    var target: Any? = null

    /**
     * Secondary role object, such as the AppInstance for installation storage or the
     * LoaderViewModel for dump; constructors that take only a kind leave it null.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Called when no HTTP response arrived, so the task fails without any body to read.
     */
    override fun onFailure(call: Call, e: IOException) {
        val error: CallFailure
        // InterruptedIOException also covers SocketTimeoutException, so a timed-out call is
        // reported as a deadline rather than as an internal error.
        if (e is InterruptedIOException) {
            error = CallFailure("DEADLINE_EXCEEDED", ErrorCode.DEADLINE_EXCEEDED, e)
        } else {
            error = CallFailure("INTERNAL", ErrorCode.INTERNAL, e)
        }
        @Suppress("UNCHECKED_CAST")
        (this.target as TaskCompletionSource<Any?>).setException(error)
    }

    /**
     * Turns an HTTP reply into the task outcome in two passes over the same text: an error check
     * first, then data extraction. Example: the body
     * {"error":{"status":"DEADLINE_EXCEEDED","message":""}} sets the code to DEADLINE_EXCEEDED
     * and, because the message is empty, the message to "DEADLINE_EXCEEDED", so the task fails.
     * With an OK code, the body {"result":5} has no error object, so the first parse falls into
     * the JSONException branch, and the task then completes with a CallResult of the decoded 5.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call, response: Response) {
        val completion = this.target as TaskCompletionSource<Any?>
        // The starting code comes from the HTTP status alone; a status string in the body can
        // still replace it.
        var code = ErrorCodes.fromHttpStatus(response.code)
        val body: ResponseBody? = response.body
        // The body is read fully into a string once, and both parses below reuse it; !! throws
        // NullPointerException if the response has no body.
        val text = body!!.string()
        var message = code.name
        var details: Any? = null
        try {
            val error = JSONObject(text).getJSONObject("error")
            // A string status replaces the HTTP-derived code. A name that is not an ErrorCode
            // makes valueOf throw IllegalArgumentException, which is handled below. An error
            // object whose status is OK lets the reply go on to the success path.
            if (error.opt("status") is String) {
                code = ErrorCode.valueOf(error.getString("status"))
                message = code.name
            }
            // An empty message is ignored, so the code name set above stays as the message.
            if (error.opt("message") is String && error.getString("message").isNotEmpty()) {
                message = error.getString("message")
            }
            val rawDetails = error.opt("details")
            if (rawDetails != null) {
                // the raw value is kept if decoding fails
                details = rawDetails
                details = ResponseSerializer.decode(rawDetails)
            }
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException in the block, such as an unknown status name, forces
            // INTERNAL and discards the message read so far; details picked up before the throw
            // are kept.
            code = ErrorCode.INTERNAL
            message = "INTERNAL"
        } catch (e: JSONException) {
            // the body has no error object; the status derived from the HTTP code stands
        }
        // Only an OK code goes on to read the payload; every other code fails the task with the
        // collected message and details.
        val failure = if (code == ErrorCode.OK) null else CallFailure(message, code, details)
        if (failure != null) {
            completion.setException(failure)
            return
        }
        val json: JSONObject
        try {
            // The text is parsed again from the start. A body that is not a JSON object, such as a
            // bare array, fails here as INTERNAL even though the code was OK.
            json = JSONObject(text)
        } catch (e: JSONException) {
            completion.setException(CallFailure("Response is not valid JSON object.", ErrorCode.INTERNAL, e))
            return
        }
        // data is preferred and result is the fallback key. An explicit JSON null is
        // JSONObject.NULL, not Kotlin null, so it passes the missing-field check and goes to the
        // decoder.
        var data = json.opt("data")
        if (data == null) {
            data = json.opt("result")
        }
        if (data == null) {
            completion.setException(CallFailure("Response is missing data field.", ErrorCode.INTERNAL, null))
            return
        }
        completion.setResult(CallResult(ResponseSerializer.decode(data)))
    }

    /**
     * Completes a pending sign-in from a credential response. Only a CustomCredential of the
     * Google ID token type yields an account, built from the parsed token bundle; any other
     * credential becomes an UNEXPECTED_CREDENTIAL_TYPE failure whose message embeds the
     * credential's string form.
     */
    override fun onResult(result: Any?) {
        val getCredentialResponse = result as CredentialResponse
        val cont = this.target as PendingResult
        val credential = getCredentialResponse.credential
        var account: SignInAccount? = null
        if (credential is CustomCredential && credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
            val options = (this.delegate as SignInRequest).options
            val data = IdTokenParser.fromBundle(credential.data)
            // The profile picture is optional; a missing Uri stays null rather than turning into
            // the text "null".
            val pictureUri = data.profilePictureUri?.toString()
            account = SignInAccount(data.id, data.displayName, data.familyName, data.givenName, data.idToken, pictureUri)
        }
        if (account != null) {
            Results.deliver(cont, SignInSuccess(account))
        } else {
            val message = "Unexpected credential type: $credential"
            Results.deliver(cont, SignInFailure(SignInErrorType.UNEXPECTED_CREDENTIAL_TYPE, message, null))
        }
    }

    /**
     * Maps the credential exception's class to a SignInErrorType by testing the types in turn, so
     * the first match wins and any other class becomes UNKNOWN. The exception's own message goes
     * into the failure delivered to the pending result.
     */
    override fun onError(error: Any?) {
        val domError = error as CredentialException
        val errorType: SignInErrorType
        if (domError is CancellationError) {
            errorType = SignInErrorType.CANCELED
        } else if (domError is InterruptedError) {
            errorType = SignInErrorType.INTERRUPTED
        } else if (domError is ProviderConfigurationError) {
            errorType = SignInErrorType.PROVIDER_CONFIGURATION_ISSUE
        } else if (domError is UnsupportedError) {
            errorType = SignInErrorType.UNSUPPORTED
        } else if (domError is NoCredentialError) {
            errorType = SignInErrorType.NO_CREDENTIAL
        } else {
            errorType = SignInErrorType.UNKNOWN
        }
        Results.deliver(this.target as PendingResult, SignInFailure(errorType, domError.message, null))
    }

    /**
     * Chooses how instances of typeToken's type are created, trying in order: enum set and map
     * factories, a no-argument constructor, default collection and map strategies, then a failing
     * or fallback factory. The creator map in target is checked under both the full type and the
     * raw type; if either key has an entry, none of these steps run. The delegate list goes
     * through TypeSupport.applyFilters before the constructor step.
     */
    @Suppress("UNCHECKED_CAST")
    fun createAdapter(typeToken: TypeKey): InstanceFactory? {
        var factory: InstanceFactory? = null
        val type = typeToken.type
        val rawType = typeToken.rawType
        val instanceCreators = this.target as HashMap<Any?, Any?>
        val candidate = instanceCreators[type]
        if (candidate == null && instanceCreators[rawType] == null) {
            // EnumSet and EnumMap need the element or key type, so they get type-aware factories
            // before any constructor is tried.
            factory = if (EnumSet::class.java.isAssignableFrom(rawType)) {
                IndexedClosure(type, 25)
            } else if (rawType == EnumMap::class.java) {
                EnumMapFactory(type)
            } else {
                null
            }
            if (factory != null) {
                return factory
            }
            TypeSupport.applyFilters(this.delegate as ArrayList<*>)
            // Abstract types skip the constructor lookup, and so do interfaces, whose modifiers
            // also carry ABSTRACT; both go on to the strategy and checkInstantiable steps.
            if (!Modifier.isAbstract(rawType.modifiers)) {
                try {
                    var accessFailure: String? = null
                    // Only a declared no-argument constructor counts; NoSuchMethodException leaves
                    // factory null so that the defaults below are tried.
                    val constructor = rawType.getDeclaredConstructor()
                    try {
                        constructor.isAccessible = true
                    } catch (e: Exception) {
                        accessFailure =
                            "Failed making constructor '" + ReflectionSupport.constructorToString(constructor) + "' accessible; either increase its visibility or write a custom InstanceCreator or TypeAdapter for its declaring type: " + e.message
                    }
                    // A constructor that exists but can't be made accessible still ends the
                    // search: its FailingFactory is returned instead of a default collection or
                    // map strategy.
                    if (accessFailure != null) {
                        factory = FailingFactory(accessFailure, 4)
                    } else {
                        factory = IndexedClosure(constructor, 26)
                    }
                } catch (e2: NoSuchMethodException) {
                    factory = null
                }
            }
            if (factory != null) {
                return factory
            }
            // Subtypes are tested before their supertypes, SortedSet before Set, and a Collection
            // matching none of them gets ListStrategy(2). Example: the interface Deque is not a
            // Set but is a Queue, so it gets QueueStrategy(2).
            if (Collection::class.java.isAssignableFrom(rawType)) {
                if (SortedSet::class.java.isAssignableFrom(rawType)) {
                    return OrderedStrategy(1)
                } else if (Set::class.java.isAssignableFrom(rawType)) {
                    return SetStrategy(2)
                } else if (Queue::class.java.isAssignableFrom(rawType)) {
                    return QueueStrategy(2)
                } else {
                    return ListStrategy(2)
                }
            } else if (Map::class.java.isAssignableFrom(rawType)) {
                // ConcurrentNavigableMap is tested before ConcurrentMap because it is a subtype of
                // it and would otherwise take the ConcurrentMap branch.
                return if (ConcurrentNavigableMap::class.java.isAssignableFrom(rawType)) {
                    OrderedStrategy(2)
                } else if (ConcurrentMap::class.java.isAssignableFrom(rawType)) {
                    SetStrategy(3)
                } else if (SortedMap::class.java.isAssignableFrom(rawType)) {
                    QueueStrategy(3)
                } else {
                    // A plain Map gets OrderedStrategy(3) when it is raw or its first type
                    // argument is String, and ListStrategy(3) otherwise. Example: Map<String, Int>
                    // gives OrderedStrategy(3), while Map<Int, String> gives ListStrategy(3).
                    if (!(type is ParameterizedType) || String::class.java.isAssignableFrom(
                            TypeSupport.rawType(
                                TypeSupport.canonicalize(
                                    Objects.requireNonNull(type.actualTypeArguments[0])
                                )
                            )
                        )
                    ) {
                        OrderedStrategy(3)
                    } else {
                        ListStrategy(3)
                    }
                }
            } else {
                // A type that is neither a collection nor a map gets a FailingFactory with the
                // reason when it is an interface or abstract, and otherwise a FallbackFactory.
                val checkInstantiable = checkInstantiable(rawType)
                return if (checkInstantiable != null) {
                    FailingFactory(checkInstantiable, 3)
                } else {
                    FallbackFactory(rawType, 29)
                }
            }
        }
        // Reached only when a creator is registered under the type or its raw type, so factory is
        // still null here.
        rb_2.q()
        return factory
    }

    /**
     * Resolves where the installation JSON lives and caches that File in target. The name embeds
     * the app's persistence key, so key abc gives PersistedInstallation.abc.json. The order of
     * preference is an existing file in noBackupFilesDir, then moving an existing file there from
     * filesDir, then the no-backup path even when nothing exists yet.
     */
    fun getInstallationFile(): File {
        var file: File? = this.target as File?
        if (file != null) {
            return file
        }
        synchronized(this) {
            file = this.target as File?
            if (file != null) {
                return this.target as File
            }
            val fileName = "PersistedInstallation." + (this.delegate as AppInstance).persistenceKey() + ".json"
            (this.delegate as AppInstance).checkNotDeleted()
            // target is set only once the move below is done, so the unlocked read never sees the
            // no-backup path before the legacy file is there.
            val noBackupFile = File((this.delegate as AppInstance).context.noBackupFilesDir, fileName)
            if (noBackupFile.exists()) {
                this.target = noBackupFile
                return noBackupFile
            }
            (this.delegate as AppInstance).checkNotDeleted()
            val targetDir = (this.delegate as AppInstance).context.filesDir
            val legacyFile = File(targetDir, fileName)
            // With no legacy file either, the no-backup path is returned although no file exists
            // there yet; readInstallation then gets an IOException and reads defaults, and
            // writeInstallation creates the file.
            if (!legacyFile.exists()) {
                this.target = noBackupFile
                return noBackupFile
            }
            // If the move fails, only this call returns the old filesDir file. target still gets
            // the no-backup path, so later calls return that path.
            val moved = legacyFile.renameTo(noBackupFile)
            this.target = noBackupFile
            if (!moved) {
                val ex = IOException("Unable to move the file from back up to non back up directory")
                Log.e("PersistedInstallation", "Unable to move the file from back up to non back up directory", ex)
                return legacyFile
            }
            return noBackupFile
        }
    }

    /**
     * Writes the entry as JSON to a temporary file in filesDir and renames it onto
     * getInstallationFile(), so the final file is never written in place. Status is stored as its
     * ordinal, which readInstallation maps back through EnumOrdinals.values(5). JSON and IO
     * failures are caught and the method returns normally; if the rename fails, the temporary file
     * stays in filesDir.
     */
    fun writeInstallation(persistedInstallationEntry: InstallationEntry) {
        try {
            val json = JSONObject()
            json.put("Fid", persistedInstallationEntry.fid)
            json.put("Status", EnumOrdinals.ordinal(persistedInstallationEntry.status))
            json.put("AuthToken", persistedInstallationEntry.authToken)
            json.put("RefreshToken", persistedInstallationEntry.refreshToken)
            json.put("TokenCreationEpochInSecs", persistedInstallationEntry.tokenCreationEpochInSecs)
            json.put("ExpiresInSecs", persistedInstallationEntry.expiresInSecs)
            json.put("FisError", persistedInstallationEntry.fisError)
            (this.delegate as AppInstance).checkNotDeleted()
            // createTempFile picks a unique name, so concurrent writers each get their own
            // temporary file, and the last successful rename decides the contents.
            val tmpFile = File.createTempFile("PersistedInstallation", "tmp", (this.delegate as AppInstance).context.filesDir)
            FileOutputStream(tmpFile).use { fos ->
                fos.write(json.toString().toByteArray(Charsets.UTF_8))
            }
            if (!tmpFile.renameTo(getInstallationFile())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (jsonError: JSONException) {
        } catch (ioError: IOException) {
        }
    }

    /**
     * Records one key=value pair for the kind 21 toString; addParam(3, "size") stores "size=3",
     * and a null value stores "size=null".
     */
    @Suppress("UNCHECKED_CAST")
    fun addParam(param: Any?, key: String) {
        (this.target as ArrayList<String>).add("$key=$param")
    }

    /**
     * Returns the availability value for client's minimumVersion, memoized in the SparseIntArray
     * in target, where -1 means not cached. Example: with 12000 cached as 0, a request for 11000
     * returns 0 without asking ServiceAvailability and caches 11000 as 0 as well.
     */
    fun findSlot(context: Context?, client: ServiceClient): Int {
        Requirements.notNull(context)
        Requirements.notNull(client)
        val clientKey = client.minimumVersion()
        val cached = this.target as SparseIntArray
        val cachedSlot: Int
        // The read and the computation use separate synchronized blocks, so two threads can both
        // miss for the same key, both compute, and each store its own result.
        synchronized(cached) {
            cachedSlot = cached.get(clientKey, -1)
        }
        if (cachedSlot != -1) {
            return cachedSlot
        }
        val slots = this.target as SparseIntArray
        synchronized(slots) {
            // a higher key already known to be available means this one is too
            var slot = -1
            for (i in 0 until slots.size()) {
                val nextSlot = slots.keyAt(i)
                // Only a cached 0 under a larger key short-circuits; any other cached value leads
                // to a fresh query for this key.
                if (nextSlot > clientKey && slots.get(nextSlot) == 0) {
                    slot = 0
                    break
                }
            }
            if (slot == -1) {
                slot = (this.delegate as ServiceAvailability).availabilityFor(context, clientKey)
            }
            slots.put(clientKey, slot)
            return slot
        }
    }

    /**
     * Sends key-down and key-up events as a message map over the sender's channel and routes the
     * answer back to out through a ReplyHandler. Any other action, such as ACTION_MULTIPLE, is
     * answered false at once and nothing is sent.
     */
    fun dispatchKeyEvent(event: KeyEvent, out: ReplyCallback) {
        val action = event.action
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
            val character = (delegate as e0_2).d(event.unicodeChar)
            val type = if (action == KeyEvent.ACTION_DOWN) "keydown" else "keyup"
            val sender = target as KeyEventSender
            val handler = ReplyHandler(out, 26)
            val channel = sender.channel
            // plainCodePoint uses getUnicodeChar(0), the character with no meta keys applied,
            // while codePoint uses the event's meta state; pressing Shift with the A key gives 97
            // and 65.
            channel.send(
                hashMapOf<String, Any?>(
                    "type" to type,
                    "keymap" to "android",
                    "flags" to event.flags,
                    "plainCodePoint" to event.getUnicodeChar(0),
                    "codePoint" to event.unicodeChar,
                    "keyCode" to event.keyCode,
                    "scanCode" to event.scanCode,
                    "metaState" to event.metaState,
                    "character" to character.toString(),
                    "source" to event.source,
                    "deviceId" to event.deviceId,
                    "repeatCount" to event.repeatCount,
                ),
                ReplyBridge(handler, 1)
            )
        } else {
            out.reply(false)
        }
    }

    /**
     * Traces of 1024 frames or fewer come back unchanged. A longer trace goes through
     * strategies[0], and if more than 1024 frames remain, the QueueStrategy in delegate trims that
     * result. Example: 3000 frames cut to 900 return those 900; cut only to 2000, they go on to
     * the fallback.
     */
    @Suppress("UNCHECKED_CAST")
    override fun trimStackTrace(stackTrace: Array<StackTraceElement>): Array<StackTraceElement> {
        if (stackTrace.size <= 1024) {
            return stackTrace
        }
        val strategies = this.target as Array<StackTrimmer>
        var result = stackTrace
        // only the first strategy is applied before the fallback
        for (i in 0 until 1) {
            val preprocessor = strategies[i]
            if (result.size <= 1024) {
                break
            }
            // With a single pass, stackTrace and result are still the same array here.
            result = preprocessor.trimStackTrace(stackTrace)
        }
        if (result.size > 1024) {
            return (this.delegate as QueueStrategy).trimStackTrace(result)
        }
        return result
    }

    /**
     * Parses with the wrapped parser in target; when the delegate key list is non-null and
     * non-empty, manifest.copy(keys) is returned instead, while null or an empty list keeps the
     * whole manifest. The result must be a FilterableManifest or the cast fails.
     */
    @Throws(IOException::class)
    override fun parse(uri: Uri, input: DataSourceStream): Any? {
        val manifest = (this.target as ManifestParser).parse(uri, input) as FilterableManifest
        val keys = this.delegate as List<*>?
        return if (keys != null && !keys.isEmpty()) manifest.copy(keys) else manifest
    }

    /**
     * kind 8 is the instance built by the (upstream, action) constructor; every other kind is
     * treated as a filter whose target is a CompositeValue and whose delegate is a Condition.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: StreamCollector) {
        when (kind) {
            8 -> {
                // A non-null result from Streams.catchErrors goes to the action together with the
                // same collector; null skips the action.
                val error = Streams.catchErrors(this.target as DataStream, collector)
                if (error != null) {
                    (this.delegate as suspend (StreamCollector, Throwable) -> Unit)(collector, error)
                }
            }
            else -> {
                val upstream = this.target as CompositeValue
                val wrapper = ConditionalCollector(this.delegate as Condition, collector, 0)
                try {
                    upstream.collect(wrapper)
                } catch (e: AbortException) {
                    // only the abort raised through this collector ends the stream quietly
                    if (e.owner !== wrapper) {
                        throw e
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Equals Long.MIN_VALUE + 1. configureTracks treats an end time with this value as live
         * and not seekable, and resumeTrack skips seeking when the pending position has this
         * value.
         */
        private const val TIME_UNSET = -9223372036854775807L

        /**
         * Builds a kind 16 instance around a new firebase_auth_api.e; that constructor also
         * creates an AuthState and calls AuthRegistry.ensureInitialized.
         */
        @JvmStatic
        fun create(): InstallerHelper {
            return InstallerHelper(com.google.android.gms.internal.firebase_auth_api.e())
        }

        /**
         * Returns the reason rawType can't be instantiated, or null when it can. Interfaces are
         * tested first because their modifiers also include ABSTRACT, so an interface always gets
         * the interface message.
         */
        @JvmStatic
        fun checkInstantiable(rawType: Class<*>): String? {
            val modifiers = rawType.modifiers
            if (Modifier.isInterface(modifiers)) {
                return "Interfaces can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Interface name: " + rawType.name
            }
            if (Modifier.isAbstract(modifiers)) {
                return "Abstract classes can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Class name: " + rawType.name
            }
            return null
        }
    }

    /**
     * Wraps a messenger binder and keeps exactly one of target (a platform Messenger) or delegate
     * (a CompatMessenger) non-null, chosen by the interface descriptor; any other descriptor is
     * logged and rejected with RemoteException.
     */
    constructor(binder: IBinder) {
        kind = 14
        val interfaceDescriptor = binder.interfaceDescriptor
        if (interfaceDescriptor == "android.os.IMessenger") {
            target = Messenger(binder)
            delegate = null
        } else {
            if (interfaceDescriptor != "com.google.android.gms.iid.IMessengerCompat") {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: " + interfaceDescriptor)
                throw RemoteException()
            }
            delegate = CompatMessenger(binder)
            target = null
        }
    }

    /**
     * Stores kind and both role objects exactly as given; the caller must pass objects that fit
     * the methods used with that kind.
     */
    constructor(descriptor: Int, target: Any?, delegate: Any?) {
        this.kind = descriptor
        this.target = target
        this.delegate = delegate
    }

    /**
     * Fills the same fields as the three-argument constructor but takes delegate before target;
     * the Boolean is not read.
     */
    constructor(descriptor: Int, delegate: Any?, target: Any?, reversed: Boolean) {
        this.kind = descriptor
        this.delegate = delegate
        this.target = target
    }

    /**
     * Leaves target null, so methods that cast target to a non-null type fail on such an instance.
     */
    constructor(delegate: Any?, descriptor: Int) {
        this.kind = descriptor
        this.delegate = delegate
    }

    /**
     * Leaves both role fields null; they are public vars and can be assigned afterwards.
     */
    constructor(descriptor: Int) {
        this.kind = descriptor
    }

    /**
     * kind 16: holds the auth API object in target and a new AuthState in delegate, and calls
     * AuthRegistry.ensureInitialized before returning.
     */
    constructor(api: com.google.android.gms.internal.firebase_auth_api.e) {
        kind = 16
        delegate = AuthState()
        target = api
        AuthRegistry.ensureInitialized()
    }

    /**
     * kind 21: toString prints the owner's class name with the pairs collected by addParam, for
     * example Owner{size=3, name=x}.
     */
    constructor(owner: Any?) {
        kind = 21
        delegate = owner
        target = ArrayList<String>()
    }

    /**
     * kind 19: pairs the executor with an empty ArrayBackedMap.
     */
    constructor(executor: ThreadPoolExecutor) {
        kind = 19
        delegate = ArrayBackedMap(0)
        target = executor
    }

    /**
     * kind 22: the cache and the shared availability source used by findSlot.
     */
    constructor() {
        kind = 22
        val availability = ServiceAvailability.shared
        target = SparseIntArray()
        delegate = availability
    }

    /**
     * kind 4: the fragment manager state and the listener list read by every dispatch method; a
     * CopyOnWriteArrayList iterator works on a snapshot, so changes made during a dispatch are not
     * seen by it.
     */
    constructor(manager: ManagerState) {
        kind = 4
        target = manager
        delegate = CopyOnWriteArrayList<Any?>()
    }

    /**
     * kind 2: the key event sender plus the e0_2 instance from which dispatchKeyEvent takes its
     * character field.
     */
    constructor(sender: KeyEventSender) {
        kind = 2
        delegate = e0_2()
        target = sender
    }

    /**
     * kind 18: the strategies used by trimStackTrace, with QueueStrategy(1) as the fallback.
     */
    constructor(strategies: Array<StackTrimmer>) {
        kind = 18
        target = strategies
        delegate = QueueStrategy(1)
    }

    /**
     * kind 13: the LoaderViewModel used by dump comes from store through ModelProvider with
     * LoaderViewModel.FACTORY; owner's class appears in toString.
     */
    constructor(owner: LifecycleOwner, store: ViewModelStore) {
        kind = 13
        target = owner
        delegate = ModelProvider(store, LoaderViewModel.FACTORY).get(LoaderViewModel::class.java) as LoaderViewModel
    }

    /**
     * kind 8: the upstream flow and the action that collect calls with any error caught from it.
     */
    constructor(upstream: DataStream, action: suspend (StreamCollector, Throwable) -> Unit) {
        kind = 8
        target = upstream
        delegate = action
    }

    /**
     * kind 23: the parent job, with LockMarkers.EMPTY as the starting delegate.
     */
    constructor(parent: ParentJob) {
        kind = 23
        target = parent
        delegate = LockMarkers.EMPTY
    }

    /**
     * kind 10: the session client used by configureTracks and resumeTrack, plus a handler from
     * PlatformUtil.createHandler(null) in target.
     */
    constructor(client: SessionClient) {
        kind = 10
        delegate = client
        target = PlatformUtil.createHandler(null)
    }

    /**
     * Prints every loader in the view model with growing indentation: a line for the entry, then
     * the loader's fields, the callbacks and the data. Some fields print constants rather than
     * state: mId as 0, mArgs as null, and mProcessingChange and waiting as false. Nothing is
     * printed when there are no loaders.
     */
    fun dump(prefix: String, writer: PrintWriter) {
        val mgr = this.delegate as LoaderViewModel
        if (mgr.loaders.size > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            val innerPrefix = "$prefix    "
            for (i in 0 until mgr.loaders.size) {
                val info = mgr.loaders.values[i] as LoaderInfo
                writer.print(prefix)
                writer.print("  #")
                writer.print(mgr.loaders.keys[i])
                writer.print(": ")
                writer.println(info.toString())
                writer.print(innerPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mArgs=")
                writer.println(null as Any?)
                writer.print(innerPrefix)
                writer.print("mLoader=")
                writer.println(info.loader)
                val loader = info.loader
                val innerPrefix2 = "$innerPrefix  "
                writer.print(innerPrefix2)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mListener=")
                writer.println(loader.listener)
                // Flag lines appear only when one of their flags is set, so a loader with no flags
                // set gets no line here.
                if (loader.started || loader.contentChanged) {
                    writer.print(innerPrefix2)
                    writer.print("mStarted=")
                    writer.print(loader.started)
                    writer.print(" mContentChanged=")
                    writer.print(loader.contentChanged)
                    writer.print(" mProcessingChange=")
                    writer.println(false)
                }
                if (loader.abandoned || loader.reset) {
                    writer.print(innerPrefix2)
                    writer.print("mAbandoned=")
                    writer.print(loader.abandoned)
                    writer.print(" mReset=")
                    writer.println(loader.reset)
                }
                if (loader.task != null) {
                    writer.print(innerPrefix2)
                    writer.print("mTask=")
                    writer.print(loader.task)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (loader.cancellingTask != null) {
                    writer.print(innerPrefix2)
                    writer.print("mCancellingTask=")
                    writer.print(loader.cancellingTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (info.observer != null) {
                    writer.print(innerPrefix)
                    writer.print("mCallbacks=")
                    writer.println(info.observer)
                    val observer = info.observer
                    val innerPrefix3 = "$innerPrefix  "
                    writer.print(innerPrefix3)
                    writer.print("mDeliveredData=")
                    writer.println(observer.deliveredData)
                }
                writer.print(innerPrefix)
                writer.print("mData=")
                val data = info.value
                val builder = StringBuilder(64)
                // Data is shown as its class's simple name plus the hex identity hash of that
                // class, not of the value, for example String{1b6d3586}.
                if (data == null) {
                    builder.append("null")
                } else {
                    val dataClass = data.javaClass
                    builder.append(dataClass.simpleName)
                    builder.append("{")
                    builder.append(Integer.toHexString(System.identityHashCode(dataClass)))
                    builder.append("}")
                }
                writer.println(builder.toString())
                writer.print(innerPrefix)
                writer.print("mStarted=")
                // This mStarted line reports whether the info has active observers, which is
                // separate from the loader's started flag printed above.
                writer.println(info.hasActiveObservers())
            }
        }
    }

    /**
     * Registers the listener held by the e5_2 registration for locationRequest. The client's
     * feature list picks the path: location_updates_with_callback at version 1 or higher selects
     * the callback path, and anything else, including a null feature list, selects the older
     * update-request path.
     */
    override fun accept(client: LocationServiceClient, task: TaskCompletionSource<Void?>) {
        val registration = this.target as e5_2
        val locationRequest = this.delegate as LocationRequest
        val listenerHolder: ListenerHolder<*> = registration.t()
        val listenerKey = listenerHolder.listenerKey as ListenerHolder.ListenerKey<*>
        // The key indexes the client's listener map; the cast already fails if the holder returns
        // no key.
        Objects.requireNonNull(listenerKey)

        // Feature detection
        var withCallback: Boolean = false
        val availableFeatures: Array<ServiceFeature>? = client.availableFeatures()
        if (availableFeatures != null) {
            var callbackFeature: ServiceFeature? = null
            for (feature: ServiceFeature in availableFeatures) {
                if ("location_updates_with_callback" == feature.name) {
                    callbackFeature = feature
                    break
                }
            }
            withCallback = callbackFeature != null && callbackFeature.version() >= 1L
        }

        // The lookup, the rebinding and the send all happen while holding the listener map's lock,
        // so other registrations that lock the same map run one at a time.
        synchronized(client.listeners) {
            var transport = client.listeners[listenerKey]
            val current: ListenerTransport
            // On the older path, an existing transport for the key is reused and rebound to the
            // new listener holder under its registration's lock. On the callback path, a new
            // transport always replaces it, and the previous one, which may be null, travels with
            // the request.
            if (transport != null && !withCallback) {
                val transportRegistration = transport.holder
                synchronized(transportRegistration) {
                    val existingHolder = transportRegistration.b as ListenerHolder<*>
                    // Registering the same holder again leaves it in place instead of clearing it.
                    if (existingHolder != listenerHolder) {
                        existingHolder.clear()
                        transportRegistration.b = listenerHolder
                    }
                }
                current = transport
                transport = null
            } else {
                current = ListenerTransport(registration)
                client.listeners[listenerKey] = current
            }
            if (withCallback) {
                val iface: l5_2 = client.service()
                val key = listenerKey.toIdString()
                val request = RegistrationRequest(2, transport, current, null, key)
                val callback = StatusCallback(null, task)
                val data = iface.I()
                ParcelWriter.writeTyped(data, request)
                ParcelWriter.writeTyped(data, locationRequest)
                data.writeStrongBinder(callback)
                iface.K(data, 88)
            } else {
                val iface: l5_2 = client.service()
                val wrapper = RequestWrapper(locationRequest, null, false, false, false, false, Long.MAX_VALUE)
                // On this path the callback holds both task and the transport, while the callback
                // path's StatusCallback holds only task.
                val callback = CompletionCallback(task, current)
                val key = listenerKey.toIdString()
                val request = UpdateRequest(1, wrapper, null, current, null, callback, key)
                val data = iface.I()
                ParcelWriter.writeTyped(data, request)
                iface.K(data, 59)
            }
        }
    }

    /**
     * Every track id and type gets the same DiscardingSink instance taken from target.
     */
    override fun getTrack(i: Int, type: Int): TrackSink {
        return this.target as DiscardingSink
    }

    override fun onSeekInfo(seekInfo: SeekInfo) {
        // seek information is not needed here
    }

    /**
     * Relays the pre-attach event: the parent fragment's manager is told first with onlyRecursive
     * set to true, then this manager's listener list is checked. Only the first listener is looked
     * at; a null entry throws NullPointerException whether or not onlyRecursive is set, and a
     * non-null one leads to rb_2.q(). An empty list does nothing beyond the parent call.
     */
    fun dispatchPreAttach(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchPreAttach(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the attach event.
     */
    fun dispatchAttach(f: FragmentNode, onlyRecursive: Boolean) {
        val flm = target as ManagerState
        val parent = flm.parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchAttach(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the create event.
     */
    fun dispatchCreate(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchCreate(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the activity-created event.
     */
    fun dispatchActivityCreated(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchActivityCreated(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the start event.
     */
    fun dispatchStart(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchStart(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the resume event.
     */
    fun dispatchResume(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchResume(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the pre-resume event.
     */
    fun dispatchPreResume(f: FragmentNode, onlyRecursive: Boolean) {
        val flm = target as ManagerState
        val parent = flm.parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchPreResume(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the pause event.
     */
    fun dispatchPause(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchPause(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the stop event.
     */
    fun dispatchStop(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchStop(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach; the bundle is passed unchanged to the parent's dispatcher.
     */
    fun dispatchSaveInstanceState(f: FragmentNode, bundle: Bundle, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchSaveInstanceState(f, bundle, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the view-destroyed event.
     */
    fun dispatchViewDestroyed(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchViewDestroyed(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the destroy event.
     */
    fun dispatchDestroy(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchDestroy(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach; the created view is passed unchanged to the parent's
     * dispatcher.
     */
    fun dispatchViewCreated(f: FragmentNode, v: View, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchViewCreated(f, v, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * Same steps as dispatchPreAttach, for the detach event.
     */
    fun dispatchDetach(f: FragmentNode, onlyRecursive: Boolean) {
        val parent = (target as ManagerState).parentFragment
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchDetach(f, true)
        }
        val iterator = (delegate as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                if (onlyRecursive) {
                    throw NullPointerException()
                }
                throw NullPointerException()
            }
            rb_2.q()
        }
    }

    /**
     * kind 13 prints LoaderManager{selfHash in Owner{classHash}} using identity hashes in hex;
     * kind 20 prints the target map; kind 21 prints delegate's class name with the addParam pairs;
     * every other kind uses the default toString.
     */
    @Suppress("UNCHECKED_CAST")
    override fun toString(): String {
        return when (kind) {
            13 -> {
                val builder = StringBuilder(128).append("LoaderManager{")
                    .append(Integer.toHexString(System.identityHashCode(this))).append(" in ")
                val ownerClass = (target as LifecycleOwner).javaClass
                builder.append(ownerClass.simpleName).append("{")
                    .append(Integer.toHexString(System.identityHashCode(ownerClass))).append("}}").toString()
            }
            20 -> (target as HashMap<*, *>).toString()
            21 -> {
                val sb = StringBuilder(100)
                sb.append(delegate!!::class.java.simpleName)
                sb.append('{')
                // With no pairs the result is Owner{}; a comma and space follow every pair except
                // the last.
                val size = (target as ArrayList<String>).size
                for (i in 0 until size) {
                    sb.append((target as ArrayList<String>)[i])
                    if (i < size - 1) {
                        sb.append(", ")
                    }
                }
                sb.append('}').toString()
            }
            else -> super.toString()
        }
    }

    /**
     * Posts a HostTask to the host's handler rather than running it inline, so the refresh happens
     * later on that handler's thread.
     */
    override fun scheduleRefresh() {
        val host = this.delegate as PlaybackHost
        host.handler.post(HostTask(host, 0))
    }

    /**
     * Submits a FetchTask to the background executor and blocks on get() until it finishes;
     * exceptions from get() reach the caller. With a JSON result, the settings are parsed, cached
     * to a file with expires_at added, logged, and published along with the saved instance id; a
     * null result changes nothing. The returned task is always already completed with null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Any?): Task<Void?> {
        val controller = this.delegate as x1_2
        val appSettingsData = (this.target as SettingsFetcher).executors.backgroundExecutor
            .submit(FetchTask(this, 5)).get() as JSONObject?
        if (appSettingsData != null) {
            val settings = (controller.d as SettingsParser).parse(appSettingsData)
            val cacheFile = controller.f as IndexedClosure
            val expiresAt = settings.expiresAt
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", "Writing settings to cache file...")
            }
            var fileWriter: FileWriter? = null
            try {
                // expires_at is added to appSettingsData itself, so both the cache file and the
                // logged settings include it.
                appSettingsData.put("expires_at", expiresAt)
                fileWriter = FileWriter(cacheFile.value as File)
                fileWriter.write(appSettingsData.toString())
                fileWriter.flush()
            } catch (ex: Exception) {
                // A failed cache write is only logged; the parsed settings are still applied
                // below.
                Log.e("FirebaseCrashlytics", "Failed to cache settings", ex)
            } finally {
                CloseUtils.closeOrLog(fileWriter, "Failed to close settings writer.")
            }
            x1_2.i(appSettingsData, "Loaded settings: ")
            val instanceId: String? = (controller.c as SettingsRequest).instanceId
            val prefs: SharedPreferences.Editor = (controller.b as Context).getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE).edit()
            prefs.putString("existing_instance_identifier", instanceId)
            // apply() queues the preference write in the background instead of writing it
            // synchronously as commit() does.
            prefs.apply()
            (controller.J as AtomicReference<Any?>).set(settings)
            ((controller.K as AtomicReference<*>).get() as TaskCompletionSource<Any?>).trySetResult(settings)
        }
        // trySetResult leaves an already-completed task unchanged, so only the first successful
        // load completes it; later loads only replace the value in the AtomicReference.
        return Tasks.forResult(null)
    }

    /**
     * Turns a session description into loading tracks. It parses the optional range attribute,
     * keeps each media entry whose encoding is in the known list, and starts a loader for each
     * kept track. It then sets duration, seekability and liveness on the source state and marks
     * the session ready. A range format error or an empty track list goes to the session listener
     * and ends the method before sessionReady is set.
     */
    fun configureTracks(ac: CompositeValue) {
        val state = this.delegate as SessionClient

        // Without a range attribute, TimeRange.DEFAULT is used.
        var range = TimeRange.DEFAULT
        ((ac.second as SessionDescription).attributes["range"] as String?)?.let {
            try {
                range = TimeRange.parse(it)
            } catch (e: FormatException) {
                state.sessionListener.onError("SDP format error.", e)
                return
            }
        }

        val mid = state.uri
        Checks.checkNonNegative(4, "initialCapacity")
        var tracks = arrayOfNulls<Any>(4)
        var trackCount = 0
        for (i in 0 until (ac.second as SessionDescription).media.count) {
            val description = (ac.second as SessionDescription).media.get(i) as MediaDescription
            var frameRate = -1
            // Encodings are compared after Guards.toUpperCase; "OPUS" maps to 9, while an unlisted
            // one such as "G722" leaves -1 and that media entry is skipped. Only the 0..16
            // membership test below reads the number.
            when (Guards.toUpperCase(description.rtpMap.encoding)) {
                "H263-2000" -> frameRate = 16
                "H263-1998" -> frameRate = 15
                "MP4V-ES" -> frameRate = 14
                "AMR-WB" -> frameRate = 13
                "MP4A-LATM" -> frameRate = 12
                "PCMU" -> frameRate = 11
                "PCMA" -> frameRate = 10
                "OPUS" -> frameRate = 9
                "H265" -> frameRate = 8
                "H264" -> frameRate = 7
                "VP9" -> frameRate = 6
                "VP8" -> frameRate = 5
                "L16" -> frameRate = 4
                "AMR" -> frameRate = 3
                "AC3" -> frameRate = 2
                "L8" -> frameRate = 1
                "MPEG4-GENERIC" -> frameRate = 0
            }
            if (frameRate in 0..16) {
                val track = TrackSpec(ac.first as SessionTiming, description, mid)
                val needed = trackCount + 1
                // The array starts with 4 slots; a fifth kept track needs 5, and the array is
                // copied only when Capacity.expand returns more than the current length.
                val capacity = Capacity.expand(tracks.size, needed)
                if (capacity > tracks.size) {
                    tracks = Arrays.copyOf(tracks, capacity)
                }
                tracks[trackCount] = track
                trackCount = needed
            }
        }

        val actualTracks = Items.fromArray(tracks, trackCount)
        val listener = state.sessionListener
        // If no media entry matched, the listener gets an error and no loader is started.
        if (actualTracks.isEmpty()) {
            listener.onError("No playable track.", null)
            return
        }

        val endMs: Long = range.endMs
        val host = listener.host
        for (i in 0 until actualTracks.count) {
            val track = actualTracks.get(i) as TrackSpec
            // Each track is added to host.trackLoadInfos before its loader starts, and gets its
            // position among the kept tracks as its index.
            val loadInfo = TrackLoadInfo(host, track, i, host.trackOptions)
            host.trackLoadInfos.add(loadInfo)
            val loadable = loadInfo.trackData.loadable
            loadInfo.loader.startLoading(loadable, host.loadCallback, 0)
        }

        val sourceState = host.sourceHolder.value as MediaSourceState
        // Example: a range from 0 to 10000 ms gives a duration of 10000 ms converted to
        // microseconds; an end of TIME_UNSET marks the source live and not seekable.
        sourceState.durationUs = PlatformUtil.msToUs(endMs - range.startMs)
        sourceState.seekable = !(endMs == TIME_UNSET)
        sourceState.live = endMs == TIME_UNSET
        sourceState.placeholder = false
        sourceState.refresh()

        // Set only after every loader has started and the source state has been refreshed.
        state.sessionReady = true
    }

    /**
     * Fails through Guards.checkState unless playbackState is 2. A pending seek stored in
     * microseconds is then replayed in milliseconds, so 2500000 seeks to 2500 ms, while TIME_UNSET
     * means there is no seek.
     */
    fun resumeTrack() {
        val state = this.delegate as SessionClient

        Guards.checkState(state.playbackState == 2)
        state.playbackState = 1
        state.pausing = false

        val pendingSeekUs: Long = state.pendingSeekUs
        if (pendingSeekUs != TIME_UNSET) {
            val positionMs = PlatformUtil.usToMs(pendingSeekUs)
            state.seekToMs(positionMs)
        }
    }

    /**
     * Reads the installation JSON from getInstallationFile() and rebuilds an InstallationEntry. A
     * missing, unreadable or malformed file becomes an empty JSON object, so every field takes its
     * default. Status holds the ordinal written by writeInstallation and is mapped back through
     * EnumOrdinals.values(5).
     */
    fun readInstallation(): InstallationEntry? {
        val jsonString = ByteArrayOutputStream()
        // The file is read in 16 KiB chunks until read returns -1, so files larger than one buffer
        // are read whole.
        val buf = ByteArray(1024 * 16)
        val response = try {
            FileInputStream(getInstallationFile()).use { openFd ->
                while (true) {
                    val n: Int = openFd.read(buf, 0, buf.size)

                    if (n < 0) {
                        break
                    } else {
                        jsonString.write(buf, 0, n)
                    }
                }
            }
            JSONObject(jsonString.toString())
        } catch (e: IOException) {
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
        // A missing key gives null for the string fields and 0 for the numeric ones, which is also
        // the result for the empty object produced by the catch blocks.
        val fid = response.optString("Fid", null)
        val status = response.optInt("Status", 0)
        val authToken = response.optString("AuthToken", null)
        val refreshToken = response.optString("RefreshToken", null)
        val tokenCreationEpochInSecs = response.optLong("TokenCreationEpochInSecs", 0L)
        val expiresInSecs = response.optLong("ExpiresInSecs", 0L)
        val fisError = response.optString("FisError", null)

        // An entry is built only when the looked-up value is nonzero; otherwise
        // NullFailures.nullPointer is called, and null is returned if that call returns.
        val registrationStatus: Int = EnumOrdinals.values(5)[status]

        if (registrationStatus != 0) {
            // both numeric properties have been set at this point
            val setFlags = 3
            if (setFlags == 3 && registrationStatus != 0) {
                // expiresInSecs is passed before tokenCreationEpochInSecs, the reverse of the
                // order in which writeInstallation puts them into the JSON.
                return InstallationEntry(fid, registrationStatus, authToken, refreshToken, expiresInSecs, tokenCreationEpochInSecs, fisError)
            }
            val missing = StringBuilder()
            if (registrationStatus == 0) {
                missing.append(" registrationStatus")
            }
            if ((setFlags and 1) == 0) {
                missing.append(" expiresInSecs")
            }
            if ((setFlags and 2) == 0) {
                missing.append(" tokenCreationEpochInSecs")
            }
            Failures.illegalState(StringJoin.prefixed(missing, "Missing required properties:"))
            return null
        }
        NullFailures.nullPointer("Null registrationStatus")
        return null
    }
}
