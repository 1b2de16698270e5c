/*
 * Adds one dropdown entry for each (code, name) pair in Languages and shows the name in bold when
 * its code equals vm.lang. Picking an entry clears the caller's openState flag and then passes
 * that code to vm.changeLanguage.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Languages

@Composable
fun ColumnScope.LanguageMenuItems(vm: AppViewModel, openState: MutableState<Boolean>) {
    Languages.forEach { (code, name) ->
        DropdownMenuItem(
            text = {
                Text(
                    name,
                    fontWeight = if (code == vm.lang) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = remember(vm, code) {
                {
                    // The surrounding click lambda is remembered per vm and code, so each entry's
                    // handler is rebuilt only when one of those changes.
                    openState.value = false
                    vm.changeLanguage(code)
                }
            }
        )
    }
}
