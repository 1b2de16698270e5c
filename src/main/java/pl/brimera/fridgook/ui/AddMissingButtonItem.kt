/*
 * Shows a full-width button as a lazy-list item, labelled with the add-missing text, that sets the
 * caller's adding state to true.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pl.brimera.fridgook.Strings

@Composable
internal fun LazyItemScope.AddMissingButtonItem(
    strings: Strings,
    adding: MutableState<Boolean>,
) {
    // The click lambda is remembered without keys, so one instance is reused across
    // recompositions.
    BrutalButton(strings.addMissing, remember { { adding.value = true } }, Modifier.fillMaxWidth(), cardC)
}
