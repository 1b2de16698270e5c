/*
 * Renders a lazy-list row holding a full-width button labelled "+" plus the addItem string; its
 * handler sets the shared adding state to true.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pl.brimera.fridgook.Strings

internal class AddItemButton(
    private val strings: Strings,
    private val adding: MutableState<Boolean>,
) {
    // Full-width button that opens the "add item" form.
    @Composable
    fun LazyItemScope.Content() {
        // Remembered without keys, so one lambda instance is reused across recompositions of this
        // row.
        val onAdd = remember { { adding.value = true } }
        BrutalButton("+ ${strings.addItem}", onAdd, Modifier.fillMaxWidth())
    }
}
