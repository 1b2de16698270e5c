/*
 * Lays out recipe facts as wrapping badges spaced 6 dp apart. The facts are the match percentage,
 * optional cooking time and servings, then one localized label per dish group.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.brimera.fridgook.Recipe
import pl.brimera.fridgook.Strings
import pl.brimera.fridgook.dishGroups

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecipeFacts(
    recipe: Recipe,
    strings: Strings,
) {
    // The match fraction is scaled and truncated toward zero, so 0.876 shows as 87%. A null
    // readyInMinutes or servings drops that badge.
    val facts =
        listOfNotNull(
            "${(recipe.match * 100).toInt()}% ${strings.ofIngredientsYouHave}",
            recipe.readyInMinutes?.let { "⏱ $it ${strings.minutes}" },
            recipe.servings?.let { "🍽 $it ${strings.servings}" },
        ) + recipe.dishGroups().map { strings.dish(it) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (fact in facts) Badge(fact, surface2)
    }
}
