/*
 * Changes the account password through model.authed and returns the Session that
 * Api.changePassword yields.
 */
package pl.brimera.fridgook

internal class ChangePasswordAction(
    private val model: AppViewModel,
    private val current: String,
    private val newPassword: String,
) {
    suspend fun execute(): Session =
        model.authed { Api.changePassword(current, newPassword) }
}
