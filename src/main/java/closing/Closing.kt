/*
 * Closes resources so that an IOException does not escape.
 */
package closing

import android.util.Log
import java.io.Closeable
import java.io.IOException

object CloseUtils {
    /** Closes [c] if set; a failure is logged with [message]. */
    @JvmStatic
    fun closeOrLog(c: Closeable?, message: String) {
        // Only an IOException is caught and logged under the tag CloseUtils; other exceptions
        // still reach the caller.
        try {
            c?.close()
        } catch (e: IOException) {
            Log.e("CloseUtils", message, e)
        }
    }
}
