/*
 * Fetches settings JSON from a base URL with one query parameter, and returns null for HTTP
 * errors, I/O failures or bodies that are not JSON. It also keeps the background executor for its
 * callers.
 */
package settings

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import settingsdata.SettingsRequest
import java.io.IOException
import java.util.concurrent.ExecutorService

/** Fetches the settings JSON over HTTP from [baseUrl]; null on any failure. */
class SettingsFetcher(private val baseUrl: String, backgroundExecutor: ExecutorService) {
    @JvmField
    val executors = Workers(backgroundExecutor)
    /**
     * One OkHttp client per fetcher, so its connection pool is reused across fetches.
     */
    private val client = OkHttpClient()

    fun fetch(request: SettingsRequest): JSONObject? = try {
        // A malformed baseUrl makes toHttpUrl throw IllegalArgumentException, which reaches the
        // caller. A null instance id adds the parameter with no value.
        val url = baseUrl.toHttpUrl().newBuilder().addQueryParameter("instance", request.instanceId).build()
        // execute blocks the calling thread, and use closes the response even when parsing throws.
        client.newCall(Request.Builder().url(url).build()).execute().use {
            // A status outside 2xx gives null without reading the body.
            if (it.isSuccessful) JSONObject(it.body!!.string()) else null
        }
    } catch (e: IOException) {
        Log.w("SettingsFetcher", "Settings request failed", e)
        null
    } catch (e: JSONException) {
        Log.w("SettingsFetcher", "Settings are not JSON", e)
        null
    }
}

class Workers(@JvmField val backgroundExecutor: ExecutorService)
