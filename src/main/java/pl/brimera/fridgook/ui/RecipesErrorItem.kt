/*
 * Shows the view model's recipe error inside a card, with a compact retry button that calls
 * loadRecipes again.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Strings

class RecipesErrorItem(
    private val vm: AppViewModel,
    private val strings: Strings,
) {
    @Composable
    fun LazyItemScope.Content() {
        BrutalCard(color = loBg) {
            // A null recipesError renders as empty text instead of failing.
            Text(vm.recipesError ?: "", fontWeight = FontWeight.Bold, color = ink)
            BrutalButton(
                text = strings.tryAgain,
                bg = cardC,
                onClick = vm::loadRecipes,
                compact = true,
            )
        }
    }
}
