// Stand-in for the auth library's dead-key combiner (obfuscated name).
package com.google.android.gms.internal.firebase_auth_api

import android.view.KeyCharacterMap

/** Combines a pending dead-key accent with the next code point. */
class e0_2 {
    private var accent = 0

    fun d(codePoint: Int): Char? {
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            return null
        }
        var c = codePoint
        if (accent != 0) {
            val combined = KeyCharacterMap.getDeadChar(accent, codePoint)
            if (combined != 0) {
                c = combined
            }
            accent = 0
        }
        return c.toChar()
    }
}
