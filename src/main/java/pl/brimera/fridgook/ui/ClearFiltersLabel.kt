/*
 * Draws the clear-filters text in the lo colour at 13 sp; the RowScope receiver lets it serve as a
 * button's content lambda.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.Strings

/** Label of the "clear filters" text button. */
internal class ClearFiltersLabel(private val strings: Strings) {
    @Composable
    operator fun RowScope.invoke() {
        Text(strings.clearFilters, color = lo, fontSize = 13.sp)
    }
}
