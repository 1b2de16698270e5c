/*
 * Draws the product at the given index as a ProductRow, with its open action built from the view
 * model.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product

@Composable
internal fun LazyItemScope.ProductItemContent(
    items: List<Product>,
    vm: AppViewModel,
    index: Int,
) {
    // The index must lie within items, or this throws.
    val product = items[index]
    // The open action is rebuilt only when vm or the product changes.
    ProductRow(
        product,
        vm,
        onOpen = remember(vm, product) { productRowAction(vm, product) },
    )
}
