/*
 * Shows the strings.clearFilters text in ink color; because Content extends RowScope, it can only
 * be called inside a row scope.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.brimera.fridgook.Strings

class ClearFiltersTextItem(
    private val strings: Strings,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = strings.clearFilters,
            color = ink
        )
    }
}
