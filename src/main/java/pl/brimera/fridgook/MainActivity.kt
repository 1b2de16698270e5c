package pl.brimera.fridgook

import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import pl.brimera.fridgook.ui.FridgookApp
import pl.brimera.fridgook.ui.FridgookTheme
import pl.brimera.fridgook.ui.ThemeState

class MainActivity : ComponentActivity() {

    // Scoped to the activity: outlives rotations.
    private val vm: AppViewModel by viewModels()

    // Let the view model refresh its state whenever the activity resumes.
    override fun onResume() {
        super.onResume()
        vm.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved theme choice, falling back to the system night mode.
        val prefs = getSharedPreferences("fridgook", MODE_PRIVATE)
        val saved = prefs.getString("theme", null)
        val systemDark =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // An explicit saved choice always wins; any saved value other than "dark" means light, and
        // only a missing value defers to the system.
        ThemeState.dark = saved?.let { it == "dark" } ?: systemDark

        // Set the bar style from the resolved theme before the first frame is drawn.
        applyBars(ThemeState.dark)

        // Runs after the theme is resolved and the bars are styled, so the first frame never shows
        // the wrong bar contrast.
        super.onCreate(savedInstanceState)

        setContent {
            // Keep the bars' icon contrast in sync with the current theme.
            val dark = ThemeState.dark
            // Keyed on dark, so it reruns only when the theme flips, not on every recomposition.
            LaunchedEffect(dark) { applyBars(dark) }

            FridgookTheme {
                FridgookApp(vm = vm)
            }
        }
    }

    // Transparent edge-to-edge status and navigation bars, with icon contrast
    // matched to the light/dark theme.
    private fun applyBars(dark: Boolean) {
        val bars = if (dark) {
            // Dark style gives light icons; the transparent scrim lets content draw behind the
            // bars.
            SystemBarStyle.dark(AndroidColor.TRANSPARENT)                       // light icons
        } else {
            SystemBarStyle.light(AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT) // dark icons
        }
        // The same style is used for both bars so their icon contrast always matches.
        enableEdgeToEdge(statusBarStyle = bars, navigationBarStyle = bars)
    }
}
