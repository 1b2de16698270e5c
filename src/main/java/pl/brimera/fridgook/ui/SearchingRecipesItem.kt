/*
 * Shows the bold, muted strings.searchingRecipes text as a lazy list item, with no state of its
 * own and no actions.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import pl.brimera.fridgook.Strings

class SearchingRecipesItem(
    private val strings: Strings,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = strings.searchingRecipes,
            fontWeight = FontWeight.Bold,
            color = muted,
        )
    }
}
