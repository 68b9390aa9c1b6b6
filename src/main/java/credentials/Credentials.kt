/*
 * Carries a credential request's outcome: callbacks for a result or an error, the returned
 * credential, and typed custom credential data.
 */
package credentials

import android.os.Bundle

/** What the credential service calls back with. */
interface CredentialCallback {
    fun onResult(result: Any?)
    fun onError(error: Any?)
}

/** The credential the service returned. */
class CredentialResponse(@JvmField val credential: Any?)

/** A credential of [type] whose data is a bundle. */
class CustomCredential(@JvmField val type: String, @JvmField val data: Bundle)
