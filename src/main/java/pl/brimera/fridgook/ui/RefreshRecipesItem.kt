/*
 * Shows a full-width button in a lazy list item that reloads recipes through the view model's
 * loadRecipes.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Strings

class RefreshRecipesItem(
    private val strings: Strings,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The omitted bg and compact arguments fall back to BrutalButton's defaults, unlike the
        // retry button in RecipesErrorItem.
        BrutalButton(
            text = strings.refreshRecipes,
            onClick = vm::loadRecipes, modifier = Modifier.fillMaxWidth()
        )
    }
}
