/*
 * Shows a wrapping row of status badges: products in the given list, items awaiting review in the
 * model, and photo quality when the model gives a label for it, all spaced 8 dp apart.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product
import pl.brimera.fridgook.Strings

private class BadgesItem(
    private val strings: Strings,
    private val list: List<Product>,
    private val model: AppViewModel
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun invoke(
        itemScope: LazyItemScope
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Badge(strings.recognized + ": " + list.size, cardC)
            Badge(
                strings.tabReview + ": " + model.review.size,
                if ((!model.review.isEmpty())) midBg else cardC
            )
            val quality = model.result?.quality
            // With no result, quality is null; the badge is skipped whenever tr returns null.
            val qualityLabel = model.tr(quality)
            if (qualityLabel != null) {
                Badge(strings.photoQuality + ": " + qualityLabel, cardC)
            }
        }
    }
}
