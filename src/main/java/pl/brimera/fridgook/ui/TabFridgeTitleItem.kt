/*
 * Shows the fridge tab title as a lazy-list item with 10dp of top padding.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.Strings

@Composable
internal fun LazyItemScope.TabFridgeTitleItem(
    strings: Strings,
) {
    // copy keeps every other titleStyle setting and overrides only font size, line height and
    // letter spacing.
    Text(
        strings.tabFridge,
        modifier = Modifier.padding(top = 10.dp),
        style = titleStyle.copy(fontSize = 20.sp, lineHeight = 24.sp, letterSpacing = 0.sp),
    )
}
