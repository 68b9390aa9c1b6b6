/*
 * Models a sign-in request and its outcome: a success with the account, or a failure with an error
 * type, message and cause.
 */
package signin

/** A sign-in request with the caller's options. */
class SignInRequest(@JvmField val options: Any?)

/** The signed-in account. */
data class SignInAccount(
    val id: String, val displayName: String?, val familyName: String?, val givenName: String?,
    val idToken: String, val pictureUri: String?,
)

data class SignInSuccess(val account: SignInAccount)

data class SignInFailure(val type: SignInErrorType, val message: String?, val cause: Any?)

enum class SignInErrorType {
    /**
     * UNEXPECTED_CREDENTIAL_TYPE is separate from UNKNOWN, so a credential of the wrong type can
     * be told apart from other failures.
     */
    CANCELED, INTERRUPTED, PROVIDER_CONFIGURATION_ISSUE, UNSUPPORTED, NO_CREDENTIAL, UNKNOWN, UNEXPECTED_CREDENTIAL_TYPE
}
