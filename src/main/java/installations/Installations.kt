package installations

/** A persisted installation: id, registration status and tokens. */
data class InstallationEntry(
    val fid: String?, val status: Int, val authToken: String?, val refreshToken: String?,
    val expiresInSecs: Long, val tokenCreationEpochInSecs: Long, val fisError: String?,
)
