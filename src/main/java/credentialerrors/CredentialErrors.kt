/*
 * Declares the credential failure types, so callers can catch CredentialException for all of them
 * or a subclass for one cause.
 */
package credentialerrors

/** A failed credential request; the subclasses tell why. */
open class CredentialException(message: String?) : Exception(message)

/**
 * Each subclass only passes its message on, and the class itself names the cause.
 */
class CancellationError(message: String?) : CredentialException(message)

class InterruptedError(message: String?) : CredentialException(message)

class ProviderConfigurationError(message: String?) : CredentialException(message)

class UnsupportedError(message: String?) : CredentialException(message)

class NoCredentialError(message: String?) : CredentialException(message)
