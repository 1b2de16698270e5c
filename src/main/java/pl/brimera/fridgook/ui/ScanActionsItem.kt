/*
 * Lays out the two post-scan action buttons in a column, each filling the width: one labeled from
 * payStrings running NewPhotoAction on cardC, one labeled from strings running RescanAction on
 * yellow, 10 dp apart below an 8 dp top gap.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.PayStrings
import pl.brimera.fridgook.Strings

internal class ScanActionsItem(
    private val payStrings: PayStrings,
    private val model: AppViewModel,
    private val strings: Strings
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope
    ) {
        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BrutalButton(
                payStrings.btnRescan,
                remember(model) { NewPhotoAction(model) },
                Modifier.fillMaxWidth(),
                cardC
            )
            // The rescan button is drawn on the yellow accent, which sets it apart from the new scan
            // button above it.
            BrutalButton(
                strings.rescan,
                remember(model) { RescanAction(model) },
                Modifier.fillMaxWidth(),
                yellow
            )
        }
    }
}
