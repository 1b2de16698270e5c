/*
 * Renders the detail screen for one recipe: a top bar with a back button and label, a thin rule,
 * then a scrolling list of the image, title, facts, summary, ingredients, steps, own-recipe
 * actions and source link. The text part (title, summary, ingredient lines, steps) is loaded
 * asynchronously from the view model for the current recipe and language, and stays null until
 * that load returns. Both the on-screen back button and the system back gesture clear
 * model.openRecipe. Ingredient lines are paired by position with recipe.ingredients to mark which
 * ones are already in the fridge.
 */
package pl.brimera.fridgook.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.round
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.LocalPay
import pl.brimera.fridgook.LocalStrings
import pl.brimera.fridgook.Recipe
import pl.brimera.fridgook.Ing
import pl.brimera.fridgook.RecipeText
import pl.brimera.fridgook.Strings

/**
 * Builds the whole screen; the list content depends on whether the localized text has loaded, so
 * the list recomposes once detailText returns.
 */
@Composable
fun RecipeScreen(model: AppViewModel, recipe: Recipe) {
    val s = LocalStrings.current
    val uri = LocalUriHandler.current

    // Keyed on recipe id and language, so switching either one resets the text to null before the
    // new load finishes, instead of showing stale text.
    var text by remember(recipe.id, model.lang) { mutableStateOf<RecipeText?>(null) }
    // A key change cancels the running load coroutine and starts a new one, so a slow load for the
    // old recipe or language cannot overwrite the new result.
    LaunchedEffect(recipe.id, model.lang) { text = model.detailText(recipe) }

    // Only ingredients with an id go into this set; used entries with a null id are matched by
    // name in IngredientItem instead.
    val used = remember(recipe.id) { recipe.used.mapNotNull { it.id }.toSet() }

    // A local val is needed because the delegated var text cannot be smart-cast, and the when
    // branches below rely on loadedText being non-null.
    val loadedText = text

    // System back does the same as the top-bar back button: it clears the open recipe.
    BackHandler {
        model.openRecipe = null
    }

    Column(Modifier.fillMaxSize().background(paper).statusBarsPadding()) {

        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrutalIconButton(
                onClick = { model.openRecipe = null },
            ) { BrutalBackIcon(Modifier.size(22.dp), ink, 2.5f) }

            Spacer(Modifier.width(12.dp))

            // The weight lets the label take all the width left after the button and spacer.
            Text(
                LocalPay.current.recipeLabel.uppercase(),
                style = titleStyle.copy(fontSize = 18.sp, lineHeight = 20.sp, letterSpacing = 0.sp),
                modifier = Modifier.weight(1f),
            )
        }

        Box(Modifier.fillMaxWidth().height(Bw).background(ink))

        // The weight makes the list fill the height under the bar, and the larger bottom padding
        // keeps the last item clear of the screen edge.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (recipe.image != null) {
                item {
                    RecipeImage(recipe)
                }
            }

            item {
                TitleText(
                    recipe = recipe,
                    text = loadedText,
                )
            }

            item {
                RecipeFacts(
                    recipe = recipe,
                    strings = s,
                )
            }

            // The summary comes only from the loaded text, and a null or blank summary adds no
            // item at all.
            val summary = loadedText?.summary

            if (!summary.isNullOrBlank()) {
                item {
                    RecipeSummary(summary)
                }
            }

            when {
                // While loading, or if detailText returned null, only a placeholder is shown, with
                // no ingredient or step headers.
                loadedText == null -> {
                    item {
                        NoRecipeDetails(s)
                    }
                }

                else -> {
                    item {
                        IngredientsHeader(s)
                    }

                    // The header still shows for an empty list; itemsIndexed below then adds no
                    // rows, so the placeholder is the only line under it.
                    if (loadedText.ingredients.isEmpty()) {
                        item {
                            NoIngredients(s)
                        }
                    }

                    // Line i is paired with recipe.ingredients[i]. For example, 5 text lines
                    // against 4 ingredients gives the fifth line a null ingredient, which is drawn
                    // as not in the fridge.
                    itemsIndexed(loadedText.ingredients) { i, line ->
                        IngredientItem(
                            ingredient = recipe.ingredients.getOrNull(i),
                            line = line,
                            recipe = recipe,
                            used = used,
                        )
                    }

                    item {
                        StepsHeader(s)
                    }

                    if (loadedText.steps.isEmpty()) {
                        item {
                            NoSteps(s)
                        }
                    }

                    itemsIndexed(loadedText.steps) { _, step ->
                        StepItem(step)
                    }
                }
            }

            // Only recipes marked own get the action row and the extra text item.
            if (recipe.own) {
                item {
                    OwnRecipeActions(
                        recipe = recipe,
                        uri = uri,
                    )
                }
                // So are the own-recipe note and the photo credit.
                item { OwnRecipeText(recipe = recipe, uri = uri) }
            }

            // Copied to a local so the null check smart-casts inside the item lambda.
            val sourceUrl = recipe.sourceUrl

            if (sourceUrl != null) {
                item {
                    SourceButton(
                        strings = s,
                        recipe = recipe,
                        uri = uri,
                        src = sourceUrl,
                    )
                }
            }
        }
    }
}

/**
 * Shared heading style for both the ingredients and steps sections.
 */
@Composable
private fun Section(title: String) {
    Text(
        title.uppercase(),
        style = titleStyle.copy(fontSize = 15.sp, letterSpacing = 1.sp, lineHeight = 18.sp),
        modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
    )
}

/**
 * Falls back to the recipe's own title until the localized text has loaded.
 */
@Composable
private fun RecipeHeader(
    recipe: Recipe,
    text: RecipeText?,
) {
    Text(
        text = text?.title ?: recipe.title,
        style = titleStyle.copy(fontSize = 24.sp, lineHeight = 27.sp),
    )
}

@Composable
private fun RecipeSummary(summary: String) {
    Text(
        text = summary,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
private fun NoRecipeDetails(s: Strings) {
    Text(
        s.noRecipeDetails,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 10.dp),
    )
}

@Composable
private fun IngredientsHeader(s: Strings) {
    Section(s.ingredients)
}

@Composable
private fun NoIngredients(s: Strings) {
    Text(
        s.noIngredients,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Draws one ingredient line with a bullet that is filled when the ingredient is among the recipe's
 * used items.
 */
@Composable
private fun IngredientItem(
    ingredient: Ing?,
    line: String,
    recipe: Recipe,
    used: Set<Long>,
) {
    Row(Modifier.padding(top = 3.dp)) {
        // Matched ingredients are checked by id, free-text ones by name
        val inFridge = when (val id = ingredient?.id) {
            // A missing ingredient is never marked. One without an id counts as present when a
            // used entry has the same name, e.g. "salt" with no id and a used "salt" gives a
            // filled bullet.
            null -> ingredient != null && recipe.used.any { it.name == ingredient.name }

            else -> id in used
        }

        // The fixed bullet width keeps the text of every line aligned whichever glyph is drawn.
        Text(
            if (inFridge) "● " else "○ ",
            fontWeight = FontWeight.Black,
            modifier = Modifier.width(18.dp),
        )

        Text(
            line.uppercase(),
            fontWeight = if (inFridge) FontWeight.Black else FontWeight.Medium,
        )
    }
}

@Composable
private fun StepsHeader(s: Strings) {
    Section(s.steps)
}

@Composable
private fun NoSteps(s: Strings) {
    Text(
        s.noSteps,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Each step sits in its own card, spaced 8dp below the previous item.
 */
@Composable
private fun StepItem(step: String) {
    BrutalCard(Modifier.padding(top = 8.dp)) {
        Text(
            step,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Uri.fromParts puts the id in the fragment, so recipe 42 gives "fridgook:edit#42" and
 * "fridgook:print#42", which are handed to the UriHandler as strings.
 */
@Composable
private fun OwnRecipeActions(
    recipe: Recipe,
    uri: UriHandler,
) {
    val editUri = Uri.fromParts("fridgook", "edit", recipe.id.toString())
    val printUri = Uri.fromParts("fridgook", "print", recipe.id.toString())

    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BrutalButton(
            "EDIT",
            { uri.openUri(editUri.toString()) },
            Modifier.weight(1f),
        )

        BrutalButton(
            "PRINT",
            { uri.openUri(printUri.toString()) },
            Modifier.weight(1f),
        )
    }
}

/**
 * Draws a small monospace text button that opens sourceUrl through the UriHandler, with a 10dp gap
 * above it.
 */
@Composable
private fun SourceLink(
    s: Strings,
    recipe: Recipe,
    uri: UriHandler,
    sourceUrl: String,
) {
    Spacer(Modifier.height(10.dp))

    TextButton(
        onClick = { uri.openUri(sourceUrl) },
        colors = ButtonDefaults.textButtonColors(contentColor = ink),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
    ) {
        Text(
            "${s.originalRecipe} →",
            fontFamily = FontFamily.Monospace,
            fontSize = 9.sp,
            lineHeight = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )
    }
}
