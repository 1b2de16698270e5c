/*
 * Holds lookup tables that tie Polish labels to recipe dish-type tags, diet predicates, language
 * codes, item categories and statuses, plus two Recipe extensions. localized swaps in the
 * translation for a language code, and dishGroups maps a recipe's raw dish types onto the labels
 * in DishGroups.
 */
package pl.brimera.fridgook

/**
 * A recipe joins every group whose tags share at least one entry with its dish types; tags must
 * stay lowercase, since dishGroups lowercases only the recipe side.
 */
val DishGroups: List<Pair<String, Set<String>>> = listOf(
    "danie główne" to setOf("main course", "main dish", "dinner", "lunch"),
    "zupa" to setOf("soup"),
    "sałatka" to setOf("salad"),
    "śniadanie" to setOf("breakfast", "morning meal", "brunch"),
    "dodatek" to setOf("side dish"),
    "przystawka" to setOf("appetizer", "antipasti", "antipasto", "starter", "hor d'oeuvre"),
    "przekąska" to setOf("snack", "fingerfood"),
    "deser" to setOf("dessert"),
    "napój" to setOf("beverage", "drink"),
    "pieczywo" to setOf("bread"),
    "sos lub dip" to setOf("sauce", "dip", "spread", "condiment"),
    "marynata" to setOf("marinade"),
)

/**
 * Predicates accept several spellings of one diet, such as "pescatarian" and "pescetarian", so
 * either form in diets matches.
 */
val DietFilters: List<Pair<String, (Recipe) -> Boolean>> = listOf(
    "wegetariańska" to { r: Recipe -> r.vegetarian || r.flag("vegetarian") || "lacto ovo vegetarian" in r.diets },
    "laktowegetariańska" to { r: Recipe -> "lacto vegetarian" in r.diets || "lacto ovo vegetarian" in r.diets },
    "owowegetariańska" to { r: Recipe -> "ovo vegetarian" in r.diets || "lacto ovo vegetarian" in r.diets },
    "wegańska" to { r: Recipe -> r.flag("vegan") || "vegan" in r.diets },
    "peskatariańska" to { r: Recipe -> "pescatarian" in r.diets || "pescetarian" in r.diets },
    "bezglutenowa" to { r: Recipe -> r.flag("glutenFree") || "gluten free" in r.diets },
    "bez nabiału" to { r: Recipe -> r.flag("dairyFree") || "dairy free" in r.diets },
    "ketogeniczna" to { r: Recipe -> "ketogenic" in r.diets },
    "paleo" to { r: Recipe -> "paleolithic" in r.diets || "paleo" in r.diets },
    "primal" to { r: Recipe -> "primal" in r.diets },
    "low FODMAP" to { r: Recipe -> r.flag("lowFodmap") || "fodmap friendly" in r.diets || "low fodmap" in r.diets },
    "Whole30" to { r: Recipe -> "whole 30" in r.diets || "whole30" in r.diets },
)

val Languages: List<Pair<String, String>> = listOf(
    "pl" to "Polski", "en" to "English", "de" to "Deutsch", "uk" to "Українська",
    "es" to "Español", "fr" to "Français", "it" to "Italiano",
)

val ItemCategories: List<String> = listOf(
    "nabiał", "mięso", "ryby", "warzywa", "owoce", "napoje",
    "sosy_przyprawy", "pieczywo", "słodycze", "gotowe_dania", "inne",
)

val ItemStatuses: List<String> = listOf("active", "used", "discarded")

fun Recipe.localized(code: String): Recipe {
    // Example: code "de" with no German entry falls back to "en"; with neither, the recipe is
    // returned unchanged.
    val loc = this.loc[code] ?: this.loc["en"] ?: return this
    // Ingredients without an id are skipped; a repeated id keeps its last index.
    val indexById = ingredients.mapIndexedNotNull { i, ing -> ing.id?.let { it to i } }.toMap()

    // Used/missed entries are matched to the localized lines through the ingredient id.
    fun fix(ing: Ing): Ing {
        // Entries with no id, or an id absent from ingredients, pass through unchanged.
        val i = ing.id?.let { indexById[it] } ?: return ing
        // nameTr is cleared, since the localized name replaces the name.
        return ing.copy(
            name = loc.names.getOrElse(i) { ing.name },
            original = loc.lines.getOrNull(i) ?: ing.original,
            nameTr = null,
        )
    }
    // Localized names and lines align with ingredients by position; if a list is shorter, the
    // remaining ingredients keep their own text.
    return copy(
        title = loc.title,
        summary = loc.summary,
        steps = loc.steps,
        ingredients = ingredients.mapIndexed { i, ing ->
            ing.copy(
                name = loc.names.getOrElse(i) { ing.name },
                original = loc.lines.getOrNull(i) ?: ing.original,
            )
        },
        used = used.map { fix(it) },
        missed = missed.map { fix(it) },
    )
}

fun Recipe.dishGroups(): List<String> {
    val types = dishTypes.map { it.lowercase() }.toSet()
    // Output follows DishGroups order, so types ["Soup","Lunch"] give ["danie główne","zupa"].
    return DishGroups.filter { (_, tags) -> tags.any { it in types } }.map { it.first }
}
