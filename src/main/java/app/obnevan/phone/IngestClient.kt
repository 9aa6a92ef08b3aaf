package app.obnevan.phone

object IngestClient {
    /** Trims white space and trailing slashes, so a normalized value comes back unchanged. */
    fun normalizeBase(url: String): String = url.trimStart().trimEnd { it == '/' || it.isWhitespace() }

    fun cleanToken(token: String): String = token.trim()
}
