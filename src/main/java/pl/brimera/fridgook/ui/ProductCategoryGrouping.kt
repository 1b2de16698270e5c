/*
 * Adapts a product iterable to Kotlin's Grouping, so callers can run eachCount, fold or aggregate
 * per category, with each key taken from vm.categoryOf.
 */
package pl.brimera.fridgook.ui

import kotlin.collections.Grouping
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product

/** Groups products by their display category, keyed by [AppViewModel.categoryOf]. */
class ProductCategoryGrouping(
    private val source: Iterable<Product>,
    private val vm: AppViewModel,
) : Grouping<Product, String> {
    override fun sourceIterator(): Iterator<Product> = source.iterator()
    override fun keyOf(element: Product): String = vm.categoryOf(element)
}
