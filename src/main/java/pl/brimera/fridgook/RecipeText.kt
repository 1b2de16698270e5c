package pl.brimera.fridgook

/**
 * Teksty przepisu (title/ingredients/steps); summary opcjonalne.
 */
data class RecipeText(
    val title: String,
    val ingredients: List<String>,
    val steps: List<String>,
    val summary: String? = null,
)
