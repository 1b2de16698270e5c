package pl.brimera.fridgook

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.ServerSocket
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Base of the job tests: the real MainActivity (English by the default locale) against the stub
 * backend on loopback. The screen is tall, so lists compose whole.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1500dp-mdpi")
abstract class JobTest {
    /** Sets the API base before the activity starts; the test named "start" gets a closed port. */
    @get:Rule(order = 0) val api = object : TestWatcher() {
        override fun starting(d: Description) {
            val base = TestKit.fresh().base()
            // androidx keeps the first Application it saw in a static factory; each test has a new one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            System.setProperty("fridgook.api",
                if (d.methodName == "start") ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" } else base)
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    val s = EN
    val pay = PAY_EN
    val b get() = TestKit.backend

    /** Runs the UI until [cond] holds; on failure prints the screen. */
    fun until(ms: Long = 20_000, step: Long = 0, cond: () -> Boolean) = try {
        TestKit.waitUntil(ms, step) { rule.waitForIdle(); cond() }
    } catch (e: AssertionError) {
        println(rule.onAllNodes(isRoot()).printToString(99)); throw e
    }
    fun ui(block: () -> Unit) = rule.runOnUiThread(block)
    fun has(text: String, sub: Boolean = false) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /** The last node with [text] (sheets, dialogs and the open recipe come after the screen below). */
    fun see(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, substring = sub).onLast().assertExists()
    fun click(text: String, sub: Boolean = false) {
        see(text, sub).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
    fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(text) }
    fun back() = ui { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** The address the app last asked the system to view (a browser intent). */
    fun lastOpened(): String? = listOf(shadowOf(rule.activity.application), shadowOf(rule.activity))
        .flatMap { sh -> generateSequence { sh.nextStartedActivity }.toList() }
        .lastOrNull { it.action == Intent.ACTION_VIEW }?.data?.toString()

    /** Waits for the server, pay config and usage, and for the splash's timer to leave it. */
    fun enter() = until {
        rule.mainClock.advanceTimeBy(50)
        vm.serverReady == true && vm.usage != null && vm.payConfig.enabled && vm.splashDone
    }

    private var files = 0
    /**
     * A PNG fridge photo for the stub's 4x4 colour grid, one letter per cell: R tomato, O carrot,
     * B yogurt, W milk, '.' background; u = 40 % green (unsure cucumber), x = 30 % cyan (unknown, water).
     */
    fun photo(vararg rows: String): Uri {
        val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(Color.BLACK) }
        val p = Paint()
        rows.forEachIndexed { r, row -> row.forEachIndexed { k, ch ->
            var x = k * 100f
            val mix = when (ch) {
                'R' -> listOf(Color.RED to 1f); 'O' -> listOf(0xFFFF8000.toInt() to 1f)
                'B' -> listOf(Color.BLUE to 1f); 'W' -> listOf(Color.WHITE to 1f)
                'u' -> listOf(Color.GREEN to .4f, Color.RED to .2f); 'x' -> listOf(Color.CYAN to .3f, Color.YELLOW to .25f)
                else -> emptyList()
            }
            for ((color, w) in mix) { p.color = color; c.drawRect(x, r * 100f, x + w * 100, r * 100f + 100, p); x += w * 100 }
        } }
        val f = File(rule.activity.cacheDir, "photo${files++}.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Answers the activity-result request the last tap started with [reply]'s data. */
    fun answer(reply: (Intent) -> Intent?) {
        val a = shadowOf(rule.activity)
        val request = a.nextStartedActivityForResult.intent
        a.receiveResult(request, Activity.RESULT_OK, reply(request))
        rule.waitForIdle()
    }

    /** Picks [uris] from the gallery, answered the way the system picker does. */
    fun gallery(vararg uris: Uri) {
        click(s.fromGallery.uppercase())
        answer { Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        } }
    }

    /** Picks the photos (if any), presses the scan button and waits for the results and recipes. */
    fun scanPhotos(vararg uris: Uri) {
        val n = vm.photos.size + uris.size
        if (uris.isNotEmpty()) gallery(*uris).also { until { vm.photos.size == n } }
        click(s.scan.uppercase(), sub = true)
        until { !vm.scanning && !vm.recipesLoading && (vm.result != null || vm.error != null) }
    }
}
