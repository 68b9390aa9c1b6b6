package common

import java.io.IOException

/** Malformed input met while parsing. */
class FormatException(message: String?, cause: Throwable? = null) : IOException(message, cause)
