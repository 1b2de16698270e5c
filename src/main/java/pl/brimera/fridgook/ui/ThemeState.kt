package pl.brimera.fridgook.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Manual theme override held in Compose state. Default false (light).
object ThemeState {
    /**
     * Compose state, so each write triggers recomposition of its readers. It starts at false on
     * every process start.
     */
    var dark by mutableStateOf(false)
}
