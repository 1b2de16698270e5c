/*
 * Checks the pure recipe helpers without UI or backend: the facets built from a recipe list, the
 * selection rules of passesFilters, the order dishGroups gives to dish types, and how
 * Recipe.localized swaps in one language's texts. The rec builder fills every other Recipe field
 * with empty or fixed values, so each test varies only what it measures.
 */
package pl.brimera.fridgook

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The recipe filters (buildFacets, facetPass, passesFilters), Recipe.localized and dishGroups. */
class RecipeRulesTest {
    /**
     * Arguments go by position in Recipe's constructor order, so this builder must follow any
     * change to that order.
     */
    private fun rec(
        id: Long, minutes: Int?, types: List<String> = emptyList(), diets: List<String> = emptyList(),
        cuisines: List<String> = emptyList(), flags: Map<String, Boolean> = emptyMap(), missed: Int = 0,
    ) = Recipe(id, "R$id", null, null, 0.0, 0, missed, emptyList(), emptyList(), minutes, null, false, null, null,
        emptyList(), emptyList(), types, diets, cuisines, flags)

    @Test fun facetsCombineAnyOrAllAndSkipTheirOwnKey() {
        val all = listOf(
            rec(1, 15, listOf("Soup"), listOf("vegan"), listOf("Polish"), mapOf("glutenFree" to true)),
            rec(2, null, listOf("main course"), cuisines = listOf("polish", "Italian"), missed = 2),
            rec(3, 45, listOf("dessert"), listOf("gluten free"), missed = 3),
        )
        val facets = buildFacets(all)
        // Cuisine options are expected to be lowercased, merged across recipes ("Polish" and
        // "polish") and sorted.
        assertEquals(listOf("italian", "polish"), facets.first { it.key == "cuisine" }.opts.map { it.v })
        // skip names a facet whose selection is ignored, the way an option's count leaves out its
        // own facet.
        fun pass(vararg sel: Pair<String, Set<String>>, skip: String? = null) =
            all.filter { passesFilters(facets, it, sel.toMap(), skip) }.map { it.id }
        // Within the type facet options combine with any: zupa and deser are expected to match the
        // raw types Soup and dessert.
        assertEquals(listOf(1L, 3L), pass("type" to setOf("zupa", "deser")))
        // Diet options combine with all: only recipe 1 has both, by its vegan diet and its
        // glutenFree flag; recipe 3's gluten free diet alone fails.
        assertEquals(listOf(1L), pass("diet" to setOf("wegańska", "bezglutenowa")))
        // Time 60 passes recipes of up to 60 minutes; recipe 2, with no time, fails.
        assertEquals(listOf(1L, 3L), pass("time" to setOf("60")))
        assertEquals(listOf(2L), pass("missing" to setOf("1-2")))
        // A value that is not one of the facet's options is ignored, and an empty set selects
        // nothing, so all three recipes pass.
        assertEquals(listOf(1L, 2L, 3L), pass("cuisine" to setOf("greek"), "type" to emptySet()))
        val sel = arrayOf("time" to setOf("15"), "type" to setOf("zupa", "deser"))
        assertEquals(listOf(1L), pass(*sel))
        // Facets combine with all: time 15 plus type leaves recipe 1, and skipping time brings
        // back recipe 3 under the type rule alone.
        assertEquals(listOf(1L, 3L), pass(*sel, skip = "time"))
    }

    @Test fun dishGroupsFollowTheGroupOrderOnce() {
        // Lunch is expected to map to danie główne, and breakfast and brunch to give one group;
        // the result follows a fixed group order, not the input order.
        assertEquals(listOf("danie główne", "śniadanie", "deser"),
            rec(1, 1, listOf("Dessert", "breakfast", "brunch", "Lunch")).dishGroups())
    }

    @Test fun localizedMatchesUsedAndMissedThroughIngredientIds() {
        val r = rec(1, 30).copy(
            title = "Naleśniki", steps = listOf("Zmiksuj"),
            ingredients = listOf(Ing(10, "mleko", "500 ml mleka"), Ing(11, "jajko", "2 jajka"), Ing(null, "sól", "sól")),
            used = listOf(Ing(11, "jajko", null, "egg?"), Ing(null, "sól", null, "salt")), missed = listOf(Ing(99, "x", "y")),
            loc = mapOf(
                "en" to RecipeLoc("Pancakes", "Thin", listOf("Blend"), listOf("milk", "egg"), listOf("500 ml milk")),
                "de" to RecipeLoc("Pfannkuchen", "Dünn", listOf("Mixen"), listOf("Milch", "Ei"), listOf("500 ml Milch"))),
        )
        val de = r.localized("de")
        assertEquals(listOf("Pfannkuchen", "Dünn"), listOf(de.title, de.summary)); assertEquals(listOf("Mixen"), de.steps)
        // Names and texts are replaced by position, and only as far as loc supplies them, so "2
        // jajka" stays and the id-less salt line is untouched.
        assertEquals(listOf(Ing(10, "Milch", "500 ml Milch"), Ing(11, "Ei", "2 jajka"), Ing(null, "sól", "sól")), de.ingredients)
        // A used entry is matched to its ingredient by id 11, taking the German name and losing
        // its nameTr; the salt entry has no id and is left as it was.
        assertEquals(listOf(Ing(11, "Ei", null, null), Ing(null, "sól", null, "salt")), de.used)
        assertEquals(r.missed, de.missed)
        // A language missing from loc falls back to English.
        assertEquals("Pancakes", r.localized("fr").title)
        val noEn = r.copy(loc = r.loc - "en")
        // With neither the language nor English present, the very same object is returned.
        assertSame(noEn, noEn.localized("fr"))
    }
}
