/*
 * Shows a full-width outlined button that calls vm.saveScanToFridge, with an optional status line
 * under it. The line is vm.saveMessage, or a login prompt when there is no message and no profile;
 * otherwise nothing is drawn below the button.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Strings

/** Save-to-fridge call-to-action plus its status message. */
internal class SaveToFridgeSection(
    private val vm: AppViewModel,
    private val strings: Strings,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            // The click is a bound method reference, so each tap calls saveScanToFridge on this
            // view model; no enabled flag is set, so the button can be tapped without a profile.
            OutlinedButton(
                onClick = vm::saveScanToFridge,
                modifier = Modifier.fillMaxWidth(),
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = cardC,
                    contentColor = ink,
                ),
                border = BorderStroke(2.dp, ink)
            ) { Text(strings.saveToFridge, fontWeight = FontWeight.Bold) }
            // A non-null saveMessage takes priority over the login prompt, so it is shown even
            // when profile is null.
            val message = vm.saveMessage
                ?: if (vm.profile == null) strings.loginToSave else null
            if (message != null) {
                Text(
                    message, color = muted, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }

}
