/*
 * Deletes the account through model.authed with the given password, discarding the result.
 */
package pl.brimera.fridgook

internal class DeleteAccountAction(
    private val model: AppViewModel,
    private val password: String,
) {
    suspend fun execute() {
        model.authed { Api.deleteAccount(password) }
    }
}
