/*
 * Turns a credential's data bundle into an ID-token credential using the identity library's own
 * parser.
 */
package credentialparsing

import android.os.Bundle
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/** Reads an ID-token credential from its data bundle. */
object IdTokenParser {
    @JvmStatic
    fun fromBundle(b: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential.createFrom(b)
}
