/*
 * Loads a photo from a content Uri as a bitmap that is upright and no larger than maxSide. It can
 * also encode a bitmap as JPEG bytes and cut out a box given in 0–1000 coordinates. load opens the
 * Uri three times: once for size, once to decode, and once for EXIF.
 */
package pl.brimera.fridgook

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object ImageUtil {
    /** Wczytuje bitmapę (przeskalowaną do ~maxSide), z poprawioną orientacją EXIF. */
    fun load(context: Context, uri: Uri, maxSide: Int = 2400): Bitmap {
        val res = context.contentResolver
        // This first pass reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        res.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        val big = maxOf(bounds.outWidth, bounds.outHeight)
        // The sample doubles while halving still leaves the long side at or above maxSide. For
        // 8000 px and 2400, 8000/2=4000 keeps it at 2, then 8000/4=2000 stops the loop. Unreadable
        // bounds leave the sample at 1.
        if (big > 0) while (big / (sample * 2) >= maxSide) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = res.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("Nie udało się odczytać zdjęcia.")

        // A failed EXIF read or a null stream means the photo is not rotated.
        val rotation = try {
            res.openInputStream(uri)?.use {
                ExifInterface(it).rotationDegrees
            } ?: 0
        } catch (_: Exception) { 0 }
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        // This exact scale runs after rotation, so 4000 px becomes 2400 at a scale of 0.6.
        val scale = maxSide.toFloat() / maxOf(bmp.width, bmp.height)
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).roundToInt(), (bmp.height * scale).roundToInt(), true)
        }
        return bmp
    }

    fun jpeg(bitmap: Bitmap, quality: Int = 88): ByteArray =
        ByteArrayOutputStream().apply { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, this) }.toByteArray()

    /** Wycina prostokąt % (ymin,xmin,ymax,xmax w skali 0-1000) z marginesem pad. */
    fun crop(bitmap: Bitmap, box: Box?, pad: Float = 0.12f): Bitmap? {
        if (box == null) return null
        val w = bitmap.width; val h = bitmap.height
        // Swapped corners are reordered and every value is clamped to 0–1000.
        val ymin = minOf(box.ymin, box.ymax).coerceIn(0, 1000)
        val ymax = maxOf(box.ymin, box.ymax).coerceIn(0, 1000)
        val xmin = minOf(box.xmin, box.xmax).coerceIn(0, 1000)
        val xmax = maxOf(box.xmin, box.xmax).coerceIn(0, 1000)
        // A box under 5 units on either side yields null.
        if (ymax - ymin < 5 || xmax - xmin < 5) return null
        // Each side gets padding equal to pad times the box size in pixels, so a box 200 units
        // wide on a 1000 px image gains 24 px per side.
        val padX = (xmax - xmin) / 1000f * w * pad
        val padY = (ymax - ymin) / 1000f * h * pad
        val left = (xmin / 1000f * w - padX).roundToInt().coerceIn(0, w - 1)
        val top = (ymin / 1000f * h - padY).roundToInt().coerceIn(0, h - 1)
        // Forcing right and bottom past left and top keeps the crop at least 1 px and inside the
        // bitmap.
        val right = (xmax / 1000f * w + padX).roundToInt().coerceIn(left + 1, w)
        val bottom = (ymax / 1000f * h + padY).roundToInt().coerceIn(top + 1, h)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }
}
