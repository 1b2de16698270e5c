/*
 * Places the Filters composable, fed with this view model, inside a lazy list item.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.brimera.fridgook.AppViewModel

class FiltersItem(
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Filters(vm)
    }
}
