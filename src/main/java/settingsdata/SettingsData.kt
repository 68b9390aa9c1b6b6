package settingsdata

import org.json.JSONObject

/** What a settings fetch is for. */
class SettingsRequest(@JvmField val instanceId: String?)

/** Fetched settings and the time (ms) they expire at. */
class Settings(@JvmField val values: JSONObject, @JvmField val expiresAt: Long)
