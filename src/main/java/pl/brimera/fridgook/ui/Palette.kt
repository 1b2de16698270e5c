package pl.brimera.fridgook.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color

/** Dot colours used while no photo is there: the holo colours. */
val defaultDotPalette: List<Color> get() = holoColors

/**
 * Dot colours taken from a photo: the most common colours of a 32 px copy, grouped 8 steps per
 * channel, each given as the mean of its group; missing places are filled from [defaultDotPalette].
 */
fun paletteFromPhoto(bmp: Bitmap): List<Color> {
    val small = Bitmap.createScaledBitmap(bmp, 32, 32, true)
    val px = IntArray(32 * 32).also { small.getPixels(it, 0, 32, 0, 0, 32, 32) }
    val groups = px.groupBy { ((it shr 21) and 7 shl 6) or ((it shr 13) and 7 shl 3) or ((it shr 5) and 7) }
    val found = groups.values.sortedByDescending { it.size }.take(defaultDotPalette.size).map { g ->
        Color(g.sumOf { (it shr 16) and 255 } / g.size, g.sumOf { (it shr 8) and 255 } / g.size,
            g.sumOf { it and 255 } / g.size)
    }
    return found + defaultDotPalette.drop(found.size)
}
