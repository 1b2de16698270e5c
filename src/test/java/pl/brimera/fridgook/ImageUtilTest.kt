package pl.brimera.fridgook

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** ImageUtil.crop's padding, clamping and tiny boxes; load's EXIF rotation and scaling. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageUtilTest {
    @Test fun cropPadsTheBoxAndStaysInsideThePhoto() {
        val bmp = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        bmp.setPixel(176, 38, Color.RED)
        // x 200..400, y 50..150 px; pad 12% of the box: 24 px across, 12 px down
        val c = ImageUtil.crop(bmp, Box(300, 400, 100, 200))!!
        assertEquals(listOf(248, 124, Color.RED), listOf(c.width, c.height, c.getPixel(0, 0)))
        val edge = ImageUtil.crop(bmp, Box(-50, 900, 200, 1100))!!
        assertEquals(listOf(112, 112), listOf(edge.width, edge.height))
        assertNull(ImageUtil.crop(bmp, Box(100, 100, 104, 500)))
        assertNull(ImageUtil.crop(bmp, null))
    }

    @Test fun loadTurnsByExifAndScalesTheLongerSide() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val f = File(app.cacheDir, "wide.jpg")
        f.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val b = ImageUtil.load(app, Uri.fromFile(f), maxSide = 150)
        assertEquals(listOf(75, 150), listOf(b.width, b.height))
    }
}
