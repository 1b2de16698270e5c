/*
 * Exercises AppViewModel logic directly under Robolectric, with a view model from
 * TestKit.viewModel that has already reached the stub backend: merging several scan results,
 * deriving lastSpent from successive usages, the stage and note texts that progressLoop writes,
 * and how the time and diet filters and their counts interact. Methods run on the test thread and
 * fields are read right after, except where a recipe load is awaited with TestKit.waitUntil.
 */
package pl.brimera.fridgook

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppViewModel's own rules: mergeScans, applyUsage's lastSpent, the progress texts, the filter choice. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    /**
     * Lazy, so only a test that touches vm pays for the backend wait; JUnit makes a new instance
     * per test method, so each test gets its own view model.
     */
    private val vm by lazy { TestKit.viewModel() }

    private fun p(name: String, conf: Double) = Product(name, null, null, null, null, null, null, null, conf, null, null)

    @Test fun mergeKeepsTheMoreConfidentFindPerName() {
        val a = ScanResult(listOf(p("Mleko ", 0.6), p("ser", 0.9)), listOf(Unknown("słoik", null, null, null)), null, "good")
        val b = ScanResult(listOf(p("mleko", 0.8), p("SER", 0.9)), listOf(Unknown("słoik", null, null, null, 1)), "m2", "bad")
        val m = vm.mergeScans(listOf(a, b))
        // Names match after trimming and ignoring case, the more confident find wins with its own
        // spelling (mleko 0.8 over 0.6), and on a tie the first seen is kept (ser over SER).
        assertEquals(listOf("mleko" to 0.8, "ser" to 0.9), m.products.map { it.name to it.confidence })
        // Unknowns are not merged by name; each is expected to carry the index of the scan it came
        // from, 0 and 1.
        assertEquals(listOf(0, 1), m.unknown.map { it.photo })
        assertEquals(listOf("m2", "good"), listOf(m.model, m.quality))
        val twice = ScanResult(listOf(p("ser", 0.5), p("ser", 0.9)), emptyList(), null, null)
        // A single result comes back as the same object, even with a repeated name inside it.
        assertSame(twice, vm.mergeScans(listOf(twice)))
    }

    @Test fun spentCreditsAreTheDropBetweenTwoUserUsages() {
        TestKit.signIn(vm, pending = true)
        fun u(credits: Int, admin: Boolean = false) = Usage(true, "user", credits, admin, 5, 1, 0, 0, 0, 0)
        vm.applyUsage(u(120))
        // The first user usage sets credits and turns the pending profile active, but spends
        // nothing, as there is no earlier user usage to compare with.
        assertEquals(listOf(0, 120), listOf(vm.lastSpent, vm.profile!!.credits))
        assertEquals("active", vm.profile!!.status)
        vm.applyUsage(u(100)); assertEquals(20, vm.lastSpent)
        vm.applyUsage(u(150)); assertEquals(0, vm.lastSpent)
        // 120 to 100 gives 20; a rise to 150 gives 0, not a negative; an admin usage gives 0 even
        // though credits fell by 10.
        vm.applyUsage(u(140, admin = true)); assertEquals(0, vm.lastSpent)
    }

    @Test fun progressLoopNamesTheStage() {
        val pay = vm.pay
        val eta = 10_000f
        // Sets the per-photo start and done arrays, then lets progressLoop run for at most 100 ms
        // before the timeout cancels it, so stage and progressNote hold what that run wrote.
        fun texts(total: Int, done: Int = 0, runningMs: Long? = null, waking: Boolean = false): Pair<String, String> {
            val now = System.currentTimeMillis()
            vm.shotStart = LongArray(total); vm.shotDone = BooleanArray(total) { it < done }
            if (runningMs != null) vm.shotStart[done] = now - runningMs
            runBlocking { withTimeoutOrNull(100) { progressLoop(total, vm, eta, now, waking) } }
            return vm.stage to vm.progressNote
        }
        // While the server is waking, the waking stage comes first, with no note.
        assertEquals(pay.capLoadingSub2 to "", texts(1, waking = true))
        assertEquals(pay.capLoadingSub1 to "", texts(1))
        // With a 10 s eta and 2 s elapsed, the note gives 8 seconds left.
        assertEquals(pay.capLoadingSub3 to pay.capLoadingRemHint.fill("n" to 8), texts(1, runningMs = 2_000))
        // With three photos, one done and the next running for 9 s, the stage counts the running
        // one (2 of 3), and about 1 s left reads as soon.
        assertEquals(pay.capLoadingSubMulti.fill("done" to 2, "total" to 3) to pay.capLoadingRemSoon, texts(3, 1, 9_000))
        // With all done the count stays at the total, 2 of 2, not 3 of 2.
        assertEquals(pay.capLoadingSubMulti.fill("done" to 2, "total" to 2), texts(2, done = 2).first)
        assertEquals(pay.capLoadingRemLong, texts(1, runningMs = 36_000).first)
    }

    @Test fun timeIsASingleChoiceAndCountsIgnoreItsOwnChoice() {
        vm.applyResult(ScanResult(listOf(p("pomidor", 0.9)), emptyList(), null, null))
        vm.loadRecipes()
        TestKit.waitUntil { !vm.recipesLoading }
        // the stub's recipes with tomatoes are ready in 5, 15, 25, 40 and 45 minutes; one is vegan
        fun opt(key: String, v: String) = vm.facets.first { it.key == key }.let { f -> f to f.opts.first { it.v == v } }
        val (time, t15) = opt("time", "15")
        val t60 = opt("time", "60").second
        vm.toggleFilter(time, t15); vm.toggleFilter(time, t60)
        assertEquals(mapOf("time" to setOf("60")), vm.filters.toMap())
        // Time is a single choice: picking 60 after 15 replaced it, yet option 15 still counts its
        // 2 recipes (5 and 15 minutes), as a count ignores its own facet's choice.
        assertEquals(2, vm.optionCount(time, t15))
        vm.toggleFilter(time, t15)
        // With 15 now chosen, option 60 counts all 5 tomato recipes.
        assertEquals(5, vm.optionCount(time, t60))
        opt("diet", "wegańska").let { (f, o) -> vm.toggleFilter(f, o) }
        // The vegan diet cuts option 60 to 1, since the other facets' choices still apply.
        assertEquals(1, vm.optionCount(time, t60))
        vm.toggleFilter(time, t15)
        // Clicking the chosen time again removes the time key instead of leaving an empty set.
        assertEquals(mapOf("diet" to setOf("wegańska")), vm.filters.toMap())
    }
}
