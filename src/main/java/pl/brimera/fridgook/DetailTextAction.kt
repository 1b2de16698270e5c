/*
 * Translates a recipe's title, ingredients and steps into model.lang with one Api.translate call.
 */
package pl.brimera.fridgook

internal class DetailTextAction(
    private val recipe: Recipe,
    private val ingr: List<String>,
    private val model: AppViewModel,
) {
    suspend fun execute(): List<String> =
        Api.translate(listOf(recipe.title) + ingr + recipe.steps, model.lang)
}
