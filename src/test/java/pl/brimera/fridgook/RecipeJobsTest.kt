/*
 * Drives the recipe side of the app end to end against the stub backend: switching language,
 * fetching and refreshing recipes, filtering the cards and opening a recipe's detail. Each test
 * first calls enter and scans test photos, then clicks by visible text, waiting with until while
 * loading runs. Button labels are matched in uppercase.
 */
package pl.brimera.fridgook

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Language, recipes, filters, recipe detail. */
class RecipeJobsTest : JobTest() {

    /** The menu's language changes the UI texts, the scan texts and recipe titles, and is saved. */
    @Test fun language() {
        enter()
        scanPhotos(photo("RRRR"))
        click("🌐 EN")
        // The open menu must list every entry of Languages by its name before one is picked.
        Languages.forEach { (_, name) -> rule.onNodeWithText(name).assertExists() }
        click("Deutsch")
        // Scan texts change language asynchronously, so the test waits for the German product name
        // before checking the title.
        until { has("Tomate") }
        rule.onNodeWithText(PAY_DE.scanResultsTitle.uppercase()).assertExists()
        // The choice is expected to persist as the language code under the lang key of the
        // fridgook preferences.
        assertEquals("de", rule.activity.getSharedPreferences("fridgook", 0).getString("lang", null))
        click(PAY_DE.navRecipes.uppercase())
        until { has("Tomatensuppe") }
    }

    /** Recipes for the products; a skipped ingredient and a refresh; error and retry. */
    @Test fun recipes() {
        enter()
        scanPhotos(photo("RRRR", "OOOO"))
        click(pay.navRecipes.uppercase())
        rule.onNodeWithText("Chicken with rice and carrot").assertExists()
        // Clicking carrot skips that ingredient, so after the refresh the recipe that uses carrot
        // is gone and another one appears.
        click("carrot")
        click(s.refreshRecipes.uppercase())
        until { !vm.recipesLoading }
        rule.onNodeWithText("Chicken with rice and carrot").assertDoesNotExist()
        rule.onNodeWithText("Tomato soup").assertExists()
        // With freeRecipes at 0 the next refresh must show the free-recipe limit message; raising
        // it to 20 lets Try again succeed.
        b.freeRecipes = 0
        // Carrot is clicked again so that the later request includes it and the chicken recipe can
        // come back.
        click("carrot")
        click(s.refreshRecipes.uppercase())
        until { !vm.recipesLoading }
        rule.onNodeWithText(pay.freeRecipeOut).assertExists()
        b.freeRecipes = 20
        click(s.tryAgain.uppercase())
        until { !vm.recipesLoading }
        rule.onNodeWithText("Chicken with rice and carrot").assertExists()
    }

    /** Options with live counts narrow the cards; nothing left offers clearing. */
    @Test fun filters() {
        enter()
        scanPhotos(photo("RRRR", "OOOO"))
        click(pay.navRecipes.uppercase())
        click(s.filter.uppercase())
        // Option labels carry their live count after two spaces; the vegan option counts 3 before
        // it is chosen.
        click("${s.diets["wegańska"]}  3")
        rule.onNodeWithText("Tomato soup").assertDoesNotExist()
        click("${s.missing12}  1")
        // With two options chosen, the filter button shows the count of selections in its label.
        rule.onNodeWithText("${s.filter} (2)".uppercase()).assertExists()
        rule.onNodeWithText("Tomato and cucumber salad").assertDoesNotExist()
        rule.onNodeWithText("Carrot and apple salad").assertExists()
        click("carrot")
        click(s.refreshRecipes.uppercase())
        until { !vm.recipesLoading }
        // Skipping carrot under the same filters leaves no card, which brings up the no-match text
        // and its clear action.
        rule.onNodeWithText(s.noMatchingRecipes).assertExists()
        click(s.clearFilters)
        rule.onNodeWithText("Tomato soup").assertExists()
        // After clearing, the button label loses its count.
        rule.onNodeWithText(s.filter.uppercase()).assertExists()
    }

    /** Facts, have/missing, steps, source link, own-recipe credit, back, translated detail. */
    @Test fun recipeDetail() {
        enter()
        scanPhotos(photo("RRRR", "WWWW"))
        click(pay.navRecipes.uppercase())
        click("Tomato soup")
        see("TOMATO SOUP")
        see("⏱ 40 ${s.minutes}")
        rule.onAllNodesWithText("● ").assertCountEquals(1)
        see("6 TOMATOES")
        see("Blend the soup and stir in the sour cream.")
        click("${s.source}: Fridgook test kitchen ↗".uppercase())
        // The source link is expected to open the recipe page under the stub's base address,
        // /recipe/ followed by the id.
        assertEquals(b.base() + "/recipe/2", lastOpened())
        back()
        // Back must clear openRecipe, not only leave the screen.
        assertNull(vm.openRecipe)
        click("Pancakes with apples")
        see(PAY_EN.shareRecipesText)
        back()
        click("🌐 EN")
        click("Deutsch")
        until { has("Tomatensuppe") }
        click("Tomatensuppe")
        // The translated detail shows its ingredient lines in German, uppercased like the English
        // ones.
        until { has("1 KAROTTE") }
    }
}
