/*
 * Builds the recipe-search header for a lazy list. It shows a bold caption, then the chips from
 * RecipeIngredientChips in a wrapping row, then a small hint underneath. Content is composable and
 * needs a LazyItemScope receiver.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Strings

class RecipesHeaderItem(
    private val strings: Strings,
    private val vm: AppViewModel,
) {
    /**
     * FlowRow belongs to the experimental layout API, so this opt-in is needed to use it.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Text(
                text = strings.searchIngredients,
                color = muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // Adds 6 dp between the caption and the chips.
            Spacer(Modifier.height(6.dp))
            // Chips wrap onto new lines when they run past the available width, with 6 dp gaps
            // between chips and between lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                RecipeIngredientChips(vm = vm)
            }
            // The top padding of 4 dp sets the hint slightly apart from the last chip row.
            Text(
                text = strings.tapToSkip,
                color = muted,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
