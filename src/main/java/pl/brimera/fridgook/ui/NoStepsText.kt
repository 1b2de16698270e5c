/*
 * Shows the localized no-steps message as plain text in the muted color.
 */
package pl.brimera.fridgook.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.brimera.fridgook.Strings

@Composable
fun NoStepsText(strings: Strings) {
    Text(strings.noSteps, color = muted)
}
