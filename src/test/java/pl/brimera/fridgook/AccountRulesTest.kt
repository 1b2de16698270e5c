package pl.brimera.fridgook

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stub: apiMessage's codes, authed's refresh, form checks, duplicate marks, savedToFridge. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val vm by lazy { TestKit.viewModel() }
    private val b get() = TestKit.backend

    private fun err(block: () -> Any?): ApiException =
        try { block(); throw AssertionError("no ApiException") } catch (e: ApiException) { e }

    private fun <T> under(set: () -> Unit, block: () -> T): T = try { set(); block() } finally { TestKit.fresh() }

    @Test fun serverCodesBecomeOwnTexts() {
        val s = vm.s; val pay = vm.pay
        val jpeg = byteArrayOf(1)
        val email = TestKit.email()
        val session = Api.signup(email, TestKit.PASSWORD, "en").session
        val guest = listOf(
            err { Api.login(email, "wrong-pass") } to s.loginFailed,
            err { Api.signup("nope", TestKit.PASSWORD, "en") } to pay.authErrEmail,
            err { Api.signup(TestKit.email(), "short", "en") } to pay.authErrPassShort,
            err { Api.signup(email, TestKit.PASSWORD, "en") } to pay.authErrEmailInUse,
            err { Api.items() } to s.errAuth,
            under({ b.freePhotos = 0 }) { err { Api.scan(jpeg) } } to vm.payFill(pay.freeCaptureOut),
            under({ b.freeRecipes = 0 }) { err { Api.recipes(listOf("pomidor" to null), "en") } } to pay.freeRecipeOut,
            under({ b.globalDailyScans = 0 }) { err { Api.scan(jpeg) } } to s.errLimitGlobal,
            under({ b.accountsEnabled = false }) { err { Api.login(email, TestKit.PASSWORD) } } to s.errAccountsOff,
            under({ b.signupsPerDevice = 0 }) { err { Api.signup(TestKit.email(), TestKit.PASSWORD, "en") } } to pay.authErrRegister,
            (1..6).map { err { Api.login("x$email", "wrong-pass") } }.last() to pay.authErrRateLimit,
            ApiException(400, "x", "terms_required") to pay.consentErrTerms,
            ApiException(410, "x", "reset_expired") to pay.setInvalid,
            ApiException(502, null) to "${s.errServerBusy} (502)",
        )
        Api.accessToken = session.accessToken
        val account = b.account(email)
        val user = listOf(
            under({ b.freePhotos = 0 }) { err { Api.scan(jpeg) } } to vm.payFill(pay.freeCaptureOutMocked),
            under({ account.status = "active"; account.credits = 0 }) { err { Api.scan(jpeg) } } to vm.payFill(pay.outOfGoodiesBody),
            err { Api.checkout("topup", "en", "zz") } to pay.authErrCheckout,
            under({ b.payEnabled = false }) { err { Api.checkout("topup", "en", null) } } to pay.errPayOff,
            err { Api.changePassword("wrong-pass", "newpassword1") } to pay.pwWrongCurrent,
            err { Api.changePassword(TestKit.PASSWORD, TestKit.PASSWORD) } to pay.pwSameAsCurrent,
            err { Api.deleteItem(999) } to "${s.errServer} (404)",
            under({ account.blocked = true }) { err { Api.items() } } to pay.authErrLocked,
        )
        (guest + user).forEach { (e, text) -> assertEquals(e.serverCode, text, vm.apiMessage(e)) }
        // without payments switched on the limits speak of signing in and of the photo cost
        b.payEnabled = false
        vm.loadPayConfig()
        TestKit.waitUntil { vm.payConfig.topup == null }
        assertEquals(pay.freeBannerPaid, vm.apiMessage(guest[5].first))
        assertEquals(vm.payFill(pay.captureOutNeedPhotos), vm.apiMessage(user[1].first))
        // the server's own text is shown in Polish only
        vm.changeLanguage("pl")
        assertEquals("Nie ma takiego produktu.", vm.apiMessage(user[6].first))
    }

    @Test fun authedRefreshesOnAuthAndDropsTheSessionWhenThatFails() {
        val email = TestKit.signIn(vm)
        val token = Api.accessToken
        err { vm.authed { Api.login(email, "wrong-pass") } }
        assertEquals(token, Api.accessToken)
        b.expireTokens(false)
        assertEquals(0, vm.authed { Api.items() }.size)
        assertNotEquals(token, Api.accessToken)
        b.expireTokens(true)
        assertEquals("auth", err { vm.authed { Api.items() } }.serverCode)
        assertNull(Api.accessToken)
        TestKit.waitUntil { vm.profile == null }
    }

    @Test fun signupAndFormsCheckTheirFieldsBeforeSending() {
        val pay = vm.pay
        listOf(Triple("jan@poczta.p", TestKit.PASSWORD, true) to pay.authErrEmail,
            Triple("jan@poczta.pl", "seven77", true) to pay.authErrPassShort,
            Triple("jan@poczta.pl", TestKit.PASSWORD, false) to pay.consentErrTerms,
        ).forEach { (form, text) ->
            vm.signup(form.first, form.second, form.third)
            assertEquals(text, vm.signupError); assertFalse(vm.signupBusy)
        }
        vm.sendForgot("jan@poczta"); assertEquals(pay.authErrEmail, vm.formError)
        vm.changePassword(TestKit.PASSWORD, "seven77"); assertEquals(pay.authErrPassShort, vm.formError)
        assertFalse(vm.formBusy)
    }

    @Test fun unansweredDuplicatesMergeAndTheSavedKeyFollowsTheNames() {
        TestKit.signIn(vm)
        Api.addItems(listOf(JSONObject().put("name", "mleko"), JSONObject().put("name", "chleb")))
        fun p(name: String, en: String?, conf: Double) = Product(name, en, null, null, null, null, null, null, conf, null, null)
        vm.applyResult(ScanResult(listOf(p("ser", "cheese", 0.7), p("mleko", null, 0.9), p("chleb", null, 0.8)), emptyList(), null, null))
        vm.saveScanToFridge()
        TestKit.waitUntil { vm.sheet == "dup" }
        assertEquals(listOf(0, 1), vm.dupMatches.map { it.index })
        vm.dupSame.remove(0)
        vm.dupSame[1] = false
        vm.confirmDuplicates()
        TestKit.waitUntil { !vm.saveBusy }
        assertEquals(vm.pay.fridgeAutosavedSummary.fill("added" to 2, "updated" to 1), vm.saveMessage)
        assertEquals(listOf("mleko", "chleb", "chleb", "cheese"), Api.items().map { it.name })
        assertTrue(vm.savedToFridge)
        vm.addMissing("jajka", null); assertFalse(vm.savedToFridge)
        vm.removeManual(vm.manual.single()); assertTrue(vm.savedToFridge)
        vm.changeLanguage("pl"); assertFalse(vm.savedToFridge)
    }
}
