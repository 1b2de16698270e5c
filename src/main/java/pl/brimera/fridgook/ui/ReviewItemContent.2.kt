package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.ReviewItem

@Composable
internal fun LazyItemScope.ReviewItemContent(
    items: List<Any?>,
    vm: AppViewModel,
    assigning: MutableState<Boolean>,
    index: Int,
) {
    // The cast fails with ClassCastException unless every entry in items is a ReviewItem.
    val item = items[index] as ReviewItem
    ReviewRow(
        item,
        vm,
        onAssign = remember(item) { assignReviewAction(item, assigning) },
        onDone = remember(vm, item) { reviewRowAction(vm, item) },
    )
}
