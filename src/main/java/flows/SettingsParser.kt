/*
 * Pairs parsed settings with an absolute expiry; for example, a cache_duration of 60 read at time
 * T expires at T + 60000 ms.
 */
package flows

import org.json.JSONObject
import settingsdata.Settings

/** Parses settings JSON; they expire cache_duration seconds (default 3600) from now. */
class SettingsParser {
    fun parse(json: JSONObject) =
        Settings(json, System.currentTimeMillis() + json.optLong("cache_duration", 3600) * 1000)
}
