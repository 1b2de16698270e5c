/*
 * Requests recipes through model.authed for the given item pairs and code.
 */
package pl.brimera.fridgook

internal class LoadRecipesAction(
    private val model: AppViewModel,
    private val items: List<Pair<String, String?>>,
    private val code: String,
) {
    suspend fun execute(): RecipesResult = model.authed { Api.recipes(items, code) }
}
