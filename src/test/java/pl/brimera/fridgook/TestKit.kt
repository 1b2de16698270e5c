package pl.brimera.fridgook

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/**
 * Shared test support: the stub backend on loopback and a main-looper pump.
 * One backend per class loader (Robolectric keeps one sandbox per SDK, so in practice one per run).
 */
object TestKit {
    const val PASSWORD = "password123"

    /** Started on first use; sets "fridgook.api" before any Api call. */
    val backend: Backend by lazy { Backend.start().also { System.setProperty("fridgook.api", it.base()) } }

    /** Points Api at the backend again and puts back the settings a test may have changed. */
    fun fresh(): Backend = backend.apply {
        // A test may have pointed the property elsewhere, so it is set again for each view model.
        System.setProperty("fridgook.api", base())
        accountsEnabled = true; payEnabled = true; payFails = false; freePhotos = 10; freeRecipes = 20
        globalDailyScans = 1000; signupsPerDevice = 3; photoCost = 5; recipesCost = 1
        // These match the Backend field defaults, so each test starts from the same limits.
        accessTtlMs = 15 * 60_000L; refreshTtlMs = 30L * 24 * 3600_000L
    }

    /**
     * Runs the main looper until [cond] holds; fails after [timeoutMs]. With [stepMs] the looper's
     * clock moves on by that much each round, which `delay` on the main dispatcher needs.
     */
    fun waitUntil(timeoutMs: Long = 15_000, stepMs: Long = 0, cond: () -> Boolean) {
        // The deadline uses wall time, so moving the looper clock with idleFor does not shorten
        // it. For example, 15_000 ms is 15_000_000_000 ns.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            // idle runs only tasks already due. idleFor also moves the clock, so delayed tasks
            // run.
            if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
            if (cond()) return
            if (System.nanoTime() > end) fail("condition not met within $timeoutMs ms")
            // The short sleep lets the backend threads answer between rounds.
            Thread.sleep(5)
        }
    }

    /** A fresh backend and a view model whose wake-up ping, pay config and /me have landed. */
    fun viewModel(): AppViewModel {
        val b = fresh()
        val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        // All three must land, or a test may act on a model still loading its start state.
        waitUntil { vm.serverReady == true && vm.usage != null && vm.payConfig.enabled == b.payEnabled }
        return vm
    }

    private var n = 0
    /**
     * A counter plus nanoTime keeps addresses unique on the shared backend, which answers 409 to a
     * taken e-mail.
     */
    fun email() = "t${++n}.${System.nanoTime()}@test.pl"

    /** Signs [vm] in with a new stub account (active unless [pending]); returns its e-mail. */
    fun signIn(vm: AppViewModel, pending: Boolean = false, credits: Int = 100): String {
        val email = email()
        Api.signup(email, PASSWORD, "en")
        // Changes the stub account directly, so no payment is needed to make it active.
        backend.account(email).apply { if (!pending) status = "active"; this.credits = credits }
        vm.login(email, PASSWORD)
        // login also loads the items and payments; both must land before a test changes tokens
        waitUntil { vm.profile != null && !vm.itemsLoading && (vm.payments.isNotEmpty() || !backend.payEnabled) }
        return email
    }
}
