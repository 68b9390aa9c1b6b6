// Stand-in for the settings controller of the crash-report library (obfuscated name).
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import android.util.Log
import closures.IndexedClosure
import com.google.android.gms.tasks.TaskCompletionSource
import flows.SettingsParser
import org.json.JSONObject
import settingsdata.SettingsRequest
import java.util.concurrent.atomic.AtomicReference

/** b context, c request, d parser, f cache file holder, J current settings, K task awaiting settings. */
class x1_2(
    @JvmField val b: Context,
    @JvmField val c: SettingsRequest,
    @JvmField val d: SettingsParser,
    @JvmField val f: IndexedClosure,
    @JvmField val J: AtomicReference<Any?>,
    @JvmField val K: AtomicReference<TaskCompletionSource<Any?>>,
) {
    companion object {
        @JvmStatic
        fun i(json: JSONObject, prefix: String) {
            Log.d("SettingsController", prefix + json)
        }
    }
}
