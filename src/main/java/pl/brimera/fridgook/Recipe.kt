/*
 * Holds one recipe with its match score, used and missed ingredient lists, cooking details,
 * boolean flags and per-language translations keyed by language code; shownTitle returns titleTr
 * whenever it is non-null, even if empty.
 */
package pl.brimera.fridgook

/**
 * Model przepisu.
 */
data class Recipe(
    val id: Long,
    val title: String,
    val titleTr: String?,
    val image: String?,
    val match: Double,
    val usedCount: Int,
    val missedCount: Int,
    val used: List<Ing>,
    val missed: List<Ing>,
    val readyInMinutes: Int?,
    val servings: Int?,
    val vegetarian: Boolean,
    val sourceUrl: String?,
    val sourceName: String?,
    val ingredients: List<Ing>,
    val steps: List<String>,
    val dishTypes: List<String>,
    val diets: List<String>,
    val cuisines: List<String>,
    val flags: Map<String, Boolean>,
    val own: Boolean = false,
    val summary: String? = null,
    // Tłumaczenia przepisu, klucz = kod języka.
    val loc: Map<String, RecipeLoc> = emptyMap(),
    val imageCredit: PhotoCredit? = null
) {
    // Zlokalizowana nazwa gdy jest (titleTr), w przeciwnym razie oryginalna.
    val shownTitle: String get() = titleTr ?: title

    /**
     * A missing key and an explicit false both yield false, so absent flags read as off.
     */
    fun flag(name: String): Boolean = flags[name] == true
}
