/*
 * Lays out a wrapping row of filter chips: an All chip with the total product count, then one chip
 * per category with its count. Every chip reads and writes vm.productCat, so the stored selection
 * decides which chip is filled.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product
import pl.brimera.fridgook.Strings

// Category filter chips, ordered by how many products fall into each category.
@OptIn(ExperimentalLayoutApi::class)
internal class ScanResultsCategories(
    private val products: List<Product>,
    private val vm: AppViewModel,
    private val s: Strings
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Groups by vm.categoryOf and sorts by count, largest first; 3 dairy and 5 meat gives meat
        // 5 then dairy 3. The sort is stable, so equal counts keep their grouping order.
        val counts: List<Map.Entry<String, Int>> = products
            .groupingBy { vm.categoryOf(it) }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // All is filled only when no category is selected, and tapping it clears the filter.
            BrutalChip("${s.allLabel}  ${products.size}", filled = vm.productCat == null, onClick = remember(vm) {
                        { vm.productCat = null }
                    })
            counts.forEach { (cat, n) ->
                BrutalChip("${s.category(cat)}  $n", filled = vm.productCat == cat, onClick = remember(vm, cat) {
                            { vm.productCat = if (vm.productCat == cat) null else cat }
                        })
            }
        }
    }
}
