/*
 * Draws the review row for one lazy list index, building the row's assign and preview callbacks
 * and handing them to ReviewRow. The class form stores the tapped item in a shared nullable state.
 * The extension form takes an untyped list and a Boolean state.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.ReviewItem

class ReviewItemContent(
    private val items: List<ReviewItem>,
    private val vm: AppViewModel,
    private val assigning: MutableState<ReviewItem?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item: ReviewItem = items[index]
        // remember keyed on item returns the same lambda across recompositions until the item at
        // this index changes.
        val assign: () -> Unit = remember(item) {
                        { assigning.value = item }
                    }
        val openProduct: () -> Unit = remember(vm, item) {
                        { vm.openReviewProduct(item) }
                    }
        ReviewRow(item, vm, assign, openProduct)
    }
}

@Composable
internal fun LazyItemScope.ReviewItemContent(
    items: List<Any?>,
    vm: AppViewModel,
    assigning: MutableState<Boolean>,
    index: Int,
) {
    // The cast throws if the entry at index is not a ReviewItem.
    val item = items[index] as ReviewItem
    ReviewRow(
        item,
        vm,
        onAssign = remember(item) { assignReviewAction(item, assigning) },
        onPreview = remember(vm, item) { reviewRowAction(vm, item) },
    )
}
