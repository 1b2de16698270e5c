package pl.brimera.fridgook

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import pl.brimera.fridgook.ui.defaultDotPalette
import pl.brimera.fridgook.ui.paletteFromPhoto

// Palette from the first photo; falls back to the default dot palette if extraction fails.
internal fun updatePaletteOrDefault(first: Bitmap): List<Color> = runCatching { paletteFromPhoto(first) }.getOrDefault(defaultDotPalette)
