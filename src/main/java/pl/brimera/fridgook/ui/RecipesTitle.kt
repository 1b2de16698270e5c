/*
 * Shows the recipes tab name upper-cased as a list heading, in titleStyle resized to 30 sp with a
 * 32 sp line height.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.Strings

@Composable
internal fun LazyItemScope.RecipesTitle(
    strings: Strings
) {
    Text(
        text = strings.tabRecipes.uppercase(),
        style = titleStyle.copy(
            fontSize = 30.sp,
            lineHeight = 32.sp
        )
    )
}
