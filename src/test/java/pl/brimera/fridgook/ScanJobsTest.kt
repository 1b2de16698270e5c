/*
 * Runs the scan side of the app against the stub backend under Robolectric: the start screen's
 * server check, adding photos by camera and gallery, a scan that hits the free-photo limit fully
 * or in part, reviewing and editing the found products, and starting over. Tests click and type by
 * visible text, wait with until for asynchronous state, and read view-model fields to confirm what
 * the screen shows.
 */
package pl.brimera.fridgook

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import pl.brimera.fridgook.ui.defaultDotPalette

/** Start, photos, scan, review, start over. */
class ScanJobsTest : JobTest() {

    /**
     * The server check, with the API at a closed port until Retry. The wake-up loop's give-up clock
     * (System.currentTimeMillis) follows the looper's only in an instrumented AppViewModel.
     */
    @Config(instrumentedPackages = ["pl.brimera.fridgook.AppViewModel"])
    @Test fun start() {
        rule.onNodeWithText(pay.shareRecipesTitle.uppercase()).assertExists()
        // serverReady turning false means the wake-up check gave up; the 1.5 s step lets its
        // delays pass on the looper clock within the 60 s limit.
        until(60_000, step = 1_500) { vm.serverReady == false }
        rule.mainClock.advanceTimeBy(3_500)
        rule.onNodeWithText(s.title.uppercase()).assertExists()
        rule.onNodeWithText("🌐 EN").assertExists()
        rule.onNodeWithText(s.serverDown).assertExists()
        // Retry is expected to read the API address anew, so pointing the property at the running
        // backend before the click is what lets it succeed.
        System.setProperty("fridgook.api", b.base())
        click(s.retry.uppercase())
        until { vm.serverReady == true }
        // Even with the server ready, Scan is expected to be disabled, as no photo has been added
        // in this test.
        rule.onNodeWithText(s.scan.uppercase()).assertIsNotEnabled()
    }

    /** Camera through the FileProvider, gallery, both errors, strip, selection, removal, palette. */
    @Test fun photos() {
        enter()
        click(s.takePhoto.uppercase())
        // Stands in for the camera app: writes a test image to the EXTRA_OUTPUT uri carried by the
        // request, which goes through the app's content provider.
        answer { request ->
            val out = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            rule.activity.contentResolver.openOutputStream(out)!!.use { it.write(File(photo("RRRR").path!!).readBytes()) }
            null
        }
        until { vm.photos.size == 1 }
        // The palette is expected to be derived from the photo, so it must differ from the default
        // once one is added.
        assertNotEquals(defaultDotPalette, vm.palette)
        // A cache file holding plain text, offered as a gallery pick, must produce the photo
        // error.
        gallery(Uri.fromFile(File(rule.activity.cacheDir, "junk").apply { writeText("no image") }))
        until { vm.error != null }
        rule.onNodeWithText(s.errPhoto).assertExists()
        gallery(*Array(6) { photo("BBBB") })
        // Six photos are offered while one is already held, yet the list stops at 6 and the
        // max-photos message shows.
        until { vm.photos.size == 6 }
        rule.onNodeWithText(s.maxPhotos).assertExists()
        click("3")
        // Thumbnail labels count from 1 while selectedPhoto counts from 0, so clicking 3 selects
        // index 2.
        assertEquals(2, vm.selectedPhoto)
        click("×")
        until { vm.photos.size == 5 }
    }

    /** A server code becomes its message; a partly failed scan warns and lists what came back. */
    @Test fun scan() {
        enter()
        b.freePhotos = 0
        scanPhotos(photo("RRRR"))
        // The refused scan must show the limit message with its placeholders filled by payFill.
        rule.onNodeWithText(vm.payFill(pay.freeCaptureOut)).assertExists()
        b.freePhotos = 1
        scanPhotos(photo("RRRR"))
        rule.onNodeWithText(s.errSomePhotos, substring = true).assertExists()
        rule.onNodeWithText("tomato").assertExists()
        // With one free photo the scan partly fails: the warning appears, the product that did
        // come back is listed, and photosLeft ends at 0.
        assertEquals(0, vm.usage!!.photosLeft)
    }

    /** Category chips, the lightbox, add and remove by hand, assign ("was: …"), dismiss. */
    @Test fun review() {
        enter()
        scanPhotos(photo("RRRR", "BBBB", "....", "u.x."))
        // The nabiał chip counts 1 and hides tomato; the all chip counts 2.
        click("${s.category("nabiał")}  1")
        rule.onNodeWithText("tomato").assertDoesNotExist()
        click("${s.allLabel}  2")
        rule.onNodeWithContentDescription("cucumber").performClick()
        rule.onNodeWithTag("lightbox").assertExists()
        click("✕")
        click(s.addMissing.uppercase())
        type(s.productNameHint, "butter")
        click(s.save.uppercase())
        rule.onNodeWithText(s.added).assertExists()
        // Remove takes back the manual add at once.
        click(s.remove)
        rule.onNodeWithText("butter").assertDoesNotExist()
        rule.onAllNodesWithText(s.assign.uppercase()).onFirst().performClick()
        type(s.productNameHint, "pickles")
        click(s.save.uppercase())
        // An assigned find keeps its former label on a was line.
        rule.onNodeWithText("${s.was} #1 cucumber").assertExists()
        click(s.skip.uppercase())
        rule.onNodeWithText(s.nothingToReview).assertExists()
    }

    /** Rescan keeps the photos, back returns to them, a new scan clears everything. */
    @Test fun startOver() {
        enter()
        scanPhotos(photo("RRRR"))
        click(s.rescan.uppercase())
        until { !vm.scanning && vm.result != null }
        back()
        rule.onNodeWithText(s.scan.uppercase()).assertExists()
        // Back after a rescan clears the result but keeps the single photo, so Scan is offered
        // again.
        assertNull(vm.result)
        assertEquals(1, vm.photos.size)
        scanPhotos()
        click(pay.btnRescan.uppercase())
        rule.onNodeWithText(s.fridgeHint.uppercase()).assertExists()
        // The new-scan button clears both the photos and the result and returns to the fridge
        // hint.
        assertTrue(vm.photos.isEmpty() && vm.result == null)
    }
}
