/*
 * Builds filter facets from a recipe list and checks recipes against the user's selected option
 * values. buildFacets turns the recipes' lowercased cuisines into options and adds fixed groups
 * for dish type, diet, time, missing count and extras. facetPass evaluates a single facet, and
 * passesFilters requires every facet to pass.
 */
package pl.brimera.fridgook

fun buildFacets(recipes: List<Recipe>): List<Facet> {
    val cuisines = recipes.flatMap { r -> r.cuisines.map { it.lowercase() } }.distinct().sorted()
    val typeOpts = DishGroups.map { (v, grp) -> FilterOpt(v) { r -> r.dishTypes.any { it.lowercase() in grp } } }
    val dietOpts = DietFilters.map { (v, t) -> FilterOpt(v, t) }
    // A recipe without readyInMinutes counts as Int.MAX_VALUE, so it matches no time option; a
    // 20-minute recipe passes "30" and "60" but not "15".
    val timeOpts = listOf(15, 30, 60).map { min -> FilterOpt(min.toString()) { r -> (r.readyInMinutes ?: Int.MAX_VALUE) <= min } }
    val cuiOpts = cuisines.map { c -> FilterOpt(c) { r -> r.cuisines.any { it.lowercase() == c } } }
    val extraOpts = listOf(
        FilterOpt("healthy") { it.flag("veryHealthy") },
        FilterOpt("cheap") { it.flag("cheap") },
        FilterOpt("popular") { it.flag("veryPopular") })

    return listOf(
        Facet(FacetKeys.TYPE, all = false, single = false, dynamic = true, typeOpts),
        Facet(FacetKeys.DIET, all = true, single = false, dynamic = false, dietOpts),
        Facet(FacetKeys.TIME, all = false, single = true, dynamic = false, timeOpts),
        Facet(FacetKeys.MISSING, all = false, single = false, dynamic = false, listOf(
            FilterOpt("0") { it.missedCount == 0 },
            FilterOpt("1-2") { it.missedCount in 1..2 },
            FilterOpt("3+") { it.missedCount >= 3 })),
        Facet(FacetKeys.CUISINE, all = false, single = false, dynamic = true, cuiOpts),
        Facet(FacetKeys.EXTRA, all = true, single = false, dynamic = false, extraOpts)
    )
}

fun facetPass(f: Facet, r: Recipe, sel: Set<String>?): Boolean {
    // A missing or empty selection does not restrict the recipe.
    if (sel == null || sel.isEmpty()) return true
    val hits = f.opts.filter { it.v in sel }.map { it.test(r) }
    // If no selected value names an option of this facet, the facet lets the recipe through.
    if (hits.isEmpty()) return true
    // With all set, every selected option must match; otherwise one match is enough.
    return if (f.all) hits.all { it } else hits.any { it }
}

fun passesFilters(facets: List<Facet>, r: Recipe, sel: Map<String, Set<String>>, skipKey: String? = null): Boolean =
    facets.all { f -> f.key == skipKey || facetPass(f, r, sel[f.key]) }
