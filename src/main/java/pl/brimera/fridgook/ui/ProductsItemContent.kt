/*
 * Renders one product row by list position, with a remove callback bound to that product.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product

@Composable
internal fun LazyItemScope.ProductsItemContent(
    items: List<Product>,
    vm: AppViewModel,
    index: Int
) {
    val p = items[index]
    // Keyed on vm and p, so the same callback is reused until either changes.
    val onRemove = remember(vm, p) { RemoveManualAction(vm, p) }
    ProductRow(
        p,
        vm,
        onRemove
    )
}
