/*
 * Renders the item at a given index as a SwipeItem whose edit or delete callbacks store that item
 * in the shared editing or deleting state.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pl.brimera.fridgook.FridgeItem

class FridgeItemContent(
    private val items: List<FridgeItem>,
    private val editing: MutableState<FridgeItem?>,
    private val deleting: MutableState<FridgeItem?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Keyed on item, so callbacks are rebuilt when the row's item changes.
        val onEdit = remember(item) { { editing.value = item } }
        val onDelete = remember(item) { { deleting.value = item } }
        SwipeItem(item, onEdit, onDelete)
    }
}
