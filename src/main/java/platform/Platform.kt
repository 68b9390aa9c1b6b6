/*
 * Creates handlers on the calling thread's looper and converts between ms and us, passing the
 * unset marker through.
 */
package platform

import android.os.Handler
import android.os.Looper

/** Platform helpers: handlers on the current looper and time unit conversion. */
object PlatformUtil {
    const val TIME_UNSET = -9223372036854775807L

    /**
     * Throws NullPointerException when the calling thread has no Looper.
     */
    @JvmStatic
    fun createHandler(callback: Handler.Callback?): Handler = Handler(Looper.myLooper()!!, callback)

    /**
     * TIME_UNSET passes through unchanged; for example, 5 ms gives 5000 us.
     */
    @JvmStatic
    fun msToUs(ms: Long): Long = if (ms == TIME_UNSET) ms else ms * 1000

    @JvmStatic
    fun usToMs(us: Long): Long = if (us == TIME_UNSET) us else us / 1000
}
