/*
 * Pins down, with plain JSON fixtures, how Parse turns server answers into model objects: which
 * absent, null, blank or mistyped fields come out as null or as defaults, and when a box_2d array
 * is kept, patched or dropped. It also checks how String.fill substitutes placeholders. No view
 * model or backend is involved.
 */
package pl.brimera.fridgook

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Parse's handling of missing and null fields and of boxes; String.fill. */
class ParseRulesTest {
    /**
     * org.json throws JSONException on malformed text, so a broken fixture fails the test before
     * Parse runs.
     */
    private fun j(s: String) = JSONObject(s)

    @Test fun scanReadsBoxesAndFallsBackOnMissingFields() {
        val r = Parse.scan(j("""{"products":[
            {"name":"mleko","name_en":null,"category":" ","quantity":null,"box_2d":[1,2,3,4]},
            {"name":"ser","quantity":2,"confidence":0.8,"box_2d":[1,2,3]},
            {"name":"jajko","box_2d":["x",20,30,40]}], "image_quality":"good"}"""))
        val (a, b, c) = r.products
        assertEquals(Box(1, 2, 3, 4), a.box)
        // A JSON null, a blank category and a null quantity are all expected to come out as Kotlin
        // null.
        assertNull(a.nameEn); assertNull(a.category); assertNull(a.quantity)
        // A missing confidence is expected to default to 0.0; the 0.0 delta demands an exact
        // match.
        assertEquals(0.0, a.confidence, 0.0)
        // A box_2d with three numbers is expected to be dropped, not padded.
        assertNull(b.box)
        assertEquals(2.0, b.quantity!!, 0.0)
        // A non-number entry is expected to read as 0 while the other three are kept, so
        // ["x",20,30,40] gives Box(0, 20, 30, 40).
        assertEquals(Box(0, 20, 30, 40), c.box)
        assertTrue(r.unknown.isEmpty()); assertNull(r.model); assertEquals("good", r.quality)
        val u = Parse.scan(j("""{"unidentified":[{"description":"słoik","best_guess":""}]}""")).unknown.single()
        assertNull(u.bestGuess); assertNull(u.box); assertTrue(Parse.scan(j("{}")).products.isEmpty())
    }

    @Test fun recipesTolerateMissingAndNullFields() {
        val (r, o) = Parse.recipes(j("""{"recipes":[
            {"id":1,"title":"Soup","ready_in_minutes":null,"url":"http://u","flags":{"cheap":true,"vegan":"yes"},
             "used":[{"id":null,"name":"salt","name_tr":"sól"}],"ingredients":[{"id":5,"name":"salt","name_tr":"sól"}],
             "image_credit":{"author":"A"},"loc":{"pl":{"title":"Zupa"},"de":"x"}},
            {"id":2,"title":"Cake","source_url":"http://s","url":"http://u","servings":4,"image_credit":{"license":"CC"}}]}"""))
        // Without source_url the url field serves as sourceUrl; the second recipe shows that
        // source_url wins when both are sent.
        assertNull(r.readyInMinutes); assertNull(r.servings); assertEquals("http://u", r.sourceUrl)
        // A flag whose value is not a boolean, such as "yes", is expected to read as false rather
        // than be dropped.
        assertEquals(mapOf("cheap" to true, "vegan" to false), r.flags)
        assertNull(r.used[0].id); assertEquals("sól", r.used[0].nameTr); assertNull(r.ingredients[0].nameTr)
        // A credit with only an author gives null, while the second recipe's license-only credit
        // is kept; a loc entry that is a plain string is skipped.
        assertNull(r.imageCredit); assertEquals(setOf("pl"), r.loc.keys); assertTrue(r.loc["pl"]!!.steps.isEmpty())
        assertTrue(r.missed.isEmpty() && r.dishTypes.isEmpty()); assertFalse(r.own); assertNull(r.summary)
        assertEquals("http://s", o.sourceUrl); assertEquals(4, o.servings)
        assertEquals("CC", o.imageCredit!!.license); assertNull(o.imageCredit!!.author)
        assertTrue(Parse.recipes(j("{}")).isEmpty())
    }

    @Test fun accountObjectsTakeTheirDefaults() {
        val u = Parse.usage(j("{}"))
        assertEquals("anon", u.mode); assertEquals(5, u.photoCost); assertEquals(0, u.recipesCost); assertEquals(0, u.credits)
        assertEquals("active", Parse.profile(j("""{"id":"1","email":"a@b.pl","status":""}""")).status)
        val item = Parse.item(j("""{"name":"x","quantity":null,"status":null,"unit":""}"""))
        assertEquals(0L, item.id); assertNull(item.quantity); assertNull(item.unit)
        assertEquals("active", item.status); assertEquals("manual", item.source)
        assertNull(Parse.session(j("""{"access_token":"a","refresh_token":null}""")).refreshToken)
        // A null refresh token is allowed, but a missing access token must raise JSONException.
        assertTrue(runCatching { Parse.session(j("""{"refresh_token":"r"}""")) }.exceptionOrNull() is JSONException)
    }

    @Test fun fillReplacesEveryPlaceholderInOrder() {
        assertEquals("2 of 5, 2 left", "{left} of {limit}, {left} left".fill("left" to 2, "limit" to 5))
        // A null value becomes an empty string, and keys match by case, so LIMIT leaves {limit} as
        // it is.
        assertEquals(" of {limit}", "{left} of {limit}".fill("left" to null, "LIMIT" to 1))
        // Pairs apply in order: a turns "cost {a}" into "cost {b}", b then gives "cost 5", and the
        // second a pair finds no placeholder left.
        assertEquals("cost 5", "cost {a}".fill("a" to "{b}", "b" to 5, "a" to 9))
    }
}
