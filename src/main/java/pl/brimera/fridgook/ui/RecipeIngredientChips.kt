/*
 * Builds the recipe ingredient filter as chips inside a flow row, one for each entry of
 * vm.ingredientNames, in that order.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel

// One pill per ingredient; excluded ones are muted and struck through, a tap toggles exclusion.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.RecipeIngredientChips(
    vm: AppViewModel
) {
    for (s in vm.ingredientNames) {
        // Read for each chip during composition; this flag picks the fill, border width, text
        // colour and strike-through below.
        val excluded = vm.excluded.contains(s)
        // The outer padding sits outside the pressable and brutal layers and leaves room at end
        // and bottom; excluded chips pass surface2 and 0.dp to brutal, while included ones pass
        // cardC and 2.dp.
        Box(
            Modifier
                .padding(end = 2.dp, bottom = 2.dp)
                .pressable(offset = 2.dp, onClick = { vm.toggleExcluded(s) })
                .brutal(
                    if (excluded) surface2 else cardC,
                    CircleShape,
                    if (excluded) 0.dp else 2.dp,
                    2.dp
                )
                .padding(horizontal = 12.dp, vertical = 7.dp)
        ) {
            // Shows vm.ingredientLabel(s) rather than the raw name s, which stays the key for
            // exclusion.
            Text(
                text = vm.ingredientLabel(s),
                color = if (excluded) muted else ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = if (excluded) TextDecoration.LineThrough else null
            )
        }
    }
}
