/*
 * Fetches the list of FridgeItem entries from the API through model.authed.
 */
package pl.brimera.fridgook

internal class LoadItemsListAction(private val model: AppViewModel) {
    suspend fun execute(): List<FridgeItem> = model.authed { Api.items() }
}
