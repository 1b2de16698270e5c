/*
 * Deletes the fridge item with the given id through model.authed.
 */
package pl.brimera.fridgook

internal class DeleteItemAction(private val model: AppViewModel, private val id: Long) {
    suspend fun execute() {
        model.authed { Api.deleteItem(id) }
    }
}
