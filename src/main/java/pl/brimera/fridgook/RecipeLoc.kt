package pl.brimera.fridgook

/** Tłumaczenie przepisu na jeden język. */
data class RecipeLoc(
    val title: String,
    val summary: String,
    val steps: List<String>,
    val names: List<String>,
    val lines: List<String>,
)
