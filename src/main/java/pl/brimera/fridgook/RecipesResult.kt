package pl.brimera.fridgook

/** Lista przepisów wraz z opcjonalną informacją o zużyciu (Usage). */
data class RecipesResult(val recipes: List<Recipe>, val usage: Usage?)
