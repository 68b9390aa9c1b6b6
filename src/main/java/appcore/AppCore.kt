/*
 * Identifies an app instance by name and app id, and records whether it was deleted so later use
 * can be refused.
 */
package appcore

import android.content.Context
import android.util.Base64

/** A named app instance; its persisted files are keyed by name and app id until it is deleted. */
class AppInstance(@JvmField val context: Context, @JvmField val name: String, @JvmField val appId: String) {
    @Volatile
    private var deleted = false

    /**
     * Both parts are URL-safe Base64 with no padding or wraps, so neither can contain '+' and the
     * key splits cleanly; for example, name "a" encodes as "YQ".
     */
    fun persistenceKey(): String = encode(name) + "+" + encode(appId)

    /**
     * Throws IllegalStateException once delete() has run.
     */
    fun checkNotDeleted() = check(!deleted) { "AppInstance $name was deleted" }

    fun delete() {
        deleted = true
    }

    private fun encode(s: String) =
        Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
