/*
 * Draws one muted line in a lazy list item with the size of the shown product list and, when one
 * is available, the translated photo quality of the current result.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product
import pl.brimera.fridgook.Strings

/** Header row showing how many products were recognized and the photo quality. */
internal class ProductCountLabel(
    private val vm: AppViewModel,
    private val strings: Strings,
    private val list: List<Product>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val quality = vm.tr(vm.result?.quality)
        // The quality part is dropped whenever tr yields null, so 5 products give just the
        // recognized label and 5, not a trailing separator.
        val qualitySuffix = if (quality != null) " · ${strings.photoQuality}: $quality" else ""
        Text(
            "${strings.recognized}: ${list.size}$qualitySuffix",
            color = muted,
            fontSize = 13.sp,
        )
    }
}
