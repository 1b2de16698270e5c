package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product

@Composable
internal fun LazyItemScope.ProductItemContent(
    items: List<Any?>,
    vm: AppViewModel,
    index: Int,
) {
    // The cast fails with ClassCastException unless every entry in items is a Product.
    val product = items[index] as Product
    ProductRow(
        product,
        vm,
        onOpen = remember(vm, product) { productRowAction(vm, product) },
    )
}
