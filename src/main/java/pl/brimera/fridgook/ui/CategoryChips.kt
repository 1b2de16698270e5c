/*
 * Draws filter chips inside a flow row: an "all" chip with the total product count, then one chip
 * per count entry, in the entries' given order. All chips read and write vm.productCat, where null
 * means no category filter.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product
import pl.brimera.fridgook.Strings

/** Wrapping row of category chips showing how many products fall into each category. */
@OptIn(ExperimentalLayoutApi::class)
internal class CategoryChips(
    private val strings: Strings,
    private val list: List<Product>,
    private val vm: AppViewModel,
    private val counts: List<Map.Entry<String, Int>>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        BrutalChip("${strings.allLabel}  ${list.size}", vm.productCat == null) {
            vm.productCat = null
        }
        // A category chip toggles, so tapping the selected one resets productCat to null and
        // tapping any other selects it.
        counts.forEach { (cat, n) ->
            BrutalChip(
                "${strings.category(cat)}  $n",
                vm.productCat == cat
            ) { vm.productCat = if (vm.productCat == cat) null else cat }
        }
    }

}
