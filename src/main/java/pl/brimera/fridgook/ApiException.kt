package pl.brimera.fridgook

/**
 * Error carrying an HTTP status [code], the optional message and code sent
 * by the server, and the optional [usage] information.
 *
 * When no [serverMessage] is given, the exception message is `HTTP <code>`.
 */
class ApiException(
    val code: Int,
    val serverMessage: String?,
    val serverCode: String? = null,
    val usage: Usage? = null
) : Exception(serverMessage ?: "HTTP $code")
