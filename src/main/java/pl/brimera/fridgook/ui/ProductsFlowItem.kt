package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product
import pl.brimera.fridgook.Strings

// Chips flow: products counted per group, most frequent first.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.ProductsFlowItem(
    products: List<Product>,
    vm: AppViewModel,
    strings: Strings
) {
    // One entry per distinct category with its product count; a stable sort keeps first-seen
    // order among equal counts, e.g. counts 3, 1, 3 give 3, 3, 1.
    val counts = products
        .groupingBy { vm.categoryOf(it) }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
    // Gaps of 6 dp between chips in a row and 2 dp between wrapped rows.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The full product list is passed along with counts, so chips can reach products beyond
        // their tallies.
        ProductsFlowRowContent(strings, products, vm, counts)
    }
}
