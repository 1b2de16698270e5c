/*
 * Logs in through Api.login, trimming whitespace from the email but not the password.
 */
package pl.brimera.fridgook

fun loginRequest(email: String, password: String): LoginResult =
    Api.login(email.trim(), password)
