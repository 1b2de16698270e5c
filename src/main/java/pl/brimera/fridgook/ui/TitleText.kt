/*
 * Shows the recipe title in uppercase, preferring the supplied text's title over the recipe's
 * shown title.
 */
package pl.brimera.fridgook.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.Recipe
import pl.brimera.fridgook.RecipeText

@Composable
fun TitleText(
    recipe: Recipe,
    text: RecipeText?,
) {
    // A null text or null title falls back to shownTitle. The fixed size, spacing and line height
    // override titleStyle's values.
    Text(
        text = (text?.title ?: recipe.shownTitle).uppercase(),
        style =
            titleStyle.copy(
                fontSize = 24.sp,
                letterSpacing = 0.sp,
                lineHeight = 26.sp,
            ),
    )
}
