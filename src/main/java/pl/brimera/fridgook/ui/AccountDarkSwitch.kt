/*
 * Draws a dark-mode switch whose position reads from ThemeState.dark through property delegation.
 * Toggling it writes the new value back to that property and also saves it as "dark" or "light"
 * under the "theme" key of the private "fridgook" preferences.
 */
package pl.brimera.fridgook.ui

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun AccountDarkSwitch(context: Context) {
    var dark by ThemeState::dark
    Switch(
        checked = dark,
        onCheckedChange = remember(context) {
            { checked: Boolean ->
                dark = checked
                // The in-memory flag is set before this line. apply() then queues the disk write
                // in the background, so the click handler does not block on storage.
                context.getSharedPreferences("fridgook", Context.MODE_PRIVATE)
                    .edit()
                    .putString("theme", if (checked) "dark" else "light")
                    .apply()
            }
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = onAccent,
            checkedTrackColor = green,
            checkedBorderColor = ink,
            uncheckedThumbColor = ink,
            uncheckedTrackColor = surface2,
            uncheckedBorderColor = ink
        )
    )
}
