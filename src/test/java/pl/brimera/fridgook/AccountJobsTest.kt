package pl.brimera.fridgook

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.brimera.fridgook.ui.ThemeState

/** Theme, account, my fridge, save a scan, credits and payments, help. */
class AccountJobsTest : JobTest() {
    private val prefs get() = rule.activity.getSharedPreferences("fridgook", 0)

    /** The view model of a second start of the app (a new activity), once [ready] holds for it. */
    private fun restart(ready: (AppViewModel) -> Boolean) = ActivityScenario.launch(MainActivity::class.java).use { sc ->
        lateinit var next: AppViewModel
        sc.onActivity { next = ViewModelProvider(it)[AppViewModel::class.java] }
        until { ready(next) }
    }

    /** The theme button flips at once, saves "theme", and the next start uses it. */
    @Test fun theme() {
        enter()
        assertFalse(ThemeState.dark)
        click("☾")
        assertTrue(ThemeState.dark)
        assertEquals("dark", prefs.getString("theme", null))
        rule.onNodeWithText("☀").assertExists()
        ThemeState.dark = false
        restart { ThemeState.dark }
    }

    /** Sign-up checks, pending → active notice, logout, failed and good login, session restored. */
    @Test fun account() {
        enter()
        click(s.signIn)
        click(pay.authRegisterSwitch)
        val cta = vm.payFill(pay.accountRegLink).uppercase()
        type(s.email, "bad")
        type(s.password, TestKit.PASSWORD)
        type(pay.authRegisterPassConfirm, TestKit.PASSWORD)
        click(cta)
        rule.onNodeWithText(pay.authErrEmail).assertExists()
        val email = TestKit.email()
        type(s.email, email)
        click(cta)
        see(pay.consentErrTerms)
        click(pay.consentChecked)
        click(cta)
        until { vm.profile != null }
        assertTrue(lastOpened()!!.startsWith(b.base() + "/pay/"))
        click(pay.navAccount.uppercase())
        rule.onNodeWithText(pay.pendTitle).assertExists()
        b.markPaid(email)
        click(pay.pendCheck)
        until { vm.notice != null }
        rule.onNodeWithText("You have 1000 Goodies", substring = true).assertExists()
        click(s.signOut.uppercase())
        until { vm.profile == null }
        click(pay.navCapture.uppercase())
        click(s.signIn)
        type(s.email, email)
        type(s.password, "wrong-password")
        click(s.signIn.uppercase())
        until { vm.loginError != null }
        rule.onNodeWithText(s.loginFailed).assertExists()
        type(s.password, TestKit.PASSWORD)
        click(s.signIn.uppercase())
        until { vm.profile != null }
        restart { it.profile?.email == email }
    }

    /** Add with the form, the expiry state, edit, the in-fridge filter, delete. */
    @Test fun fridge() {
        enter()
        TestKit.signIn(vm)
        click(pay.navFridge.uppercase())
        rule.onNodeWithText(s.fridgeEmpty).assertExists()
        click("+ ${s.addItem}".uppercase())
        type(s.itemName, "Milk")
        type(s.itemQuantity, "2")
        type(s.unitHint, "l")
        type(s.itemBestBefore, LocalDate.now().plusDays(3).toString())
        click(s.category("nabiał"))
        click(s.save.uppercase())
        until { has(s.daysLeft.fill("n" to 3)) }
        rule.onNodeWithText("dairy · 2 l").assertExists()
        click(s.edit.uppercase())
        type(s.itemName, "Oat milk")
        click(s.statusUsed)
        click(s.save.uppercase())
        until { vm.items.any { it.name == "Oat milk" } }
        rule.onNodeWithText("Oat milk").assertDoesNotExist()
        click(s.filterAll)
        rule.onNodeWithText("Oat milk").assertExists()
        click(s.delete.uppercase())
        click(pay.emptyYesBtn.uppercase())
        until { vm.items.isEmpty() }
        rule.onNodeWithText(s.fridgeEmpty).assertExists()
    }

    /** Login hint, saved summary, second press to the fridge, duplicates sheet. */
    @Test fun saveToFridge() {
        enter()
        scanPhotos(photo("RRRR", "OOOO"))
        click(s.saveToFridge)
        assertEquals("login", vm.sheet)
        rule.onAllNodesWithText(s.loginToSave).assertCountEquals(2)
        TestKit.signIn(vm)
        click(s.saveToFridge)
        until { vm.saveMessage != null }
        rule.onNodeWithText(s.savedN.fill("n" to 2)).assertExists()
        click(s.saveToFridge)
        until { has("carrot") && vm.tab == "fridge" }
        click(pay.navCapture.uppercase())
        click(s.addMissing.uppercase())
        type(s.productNameHint, "butter")
        click(s.save.uppercase())
        click(s.saveToFridge)
        until { has(pay.duplicateReviewTitle) }
        click(pay.duplicateConfirm.uppercase())
        until { has(pay.fridgeAutosavedSummary.fill("added" to 1, "updated" to 2)) }
        until { vm.items.size == 3 }
    }

    /** Balance and pack prices from the config, checkout in a browser, the payment stays pending. */
    @Test fun creditsAndPayments() {
        enter()
        TestKit.signIn(vm, credits = 100)
        click(pay.navAccount.uppercase())
        rule.onNodeWithText("100 Goodies · photo = 5").assertExists()
        click(pay.topupBtn.uppercase())
        rule.onNodeWithText(pay.topupBadgeBest).assertExists()
        click(pay.topupBuyCta.fill("price" to "19,99 zł").uppercase())
        until { !vm.topupOpen }
        assertTrue(lastOpened()!!.startsWith(b.base() + "/pay/"))
        click(pay.navCapture.uppercase())
        click(pay.navAccount.uppercase())
        until { vm.payments.size == 2 }
        rule.onNodeWithText(pay.paymentPurposeTopup).assertExists()
        rule.onAllNodesWithText(pay.payStatusPending).assertCountEquals(2)
        rule.onNodeWithText("100 Goodies · photo = 5").assertExists()
    }

    /** The first-run tip once, help texts from the pay config, admin and site links. */
    @Test fun helpAndTips() {
        enter()
        rule.onNodeWithText(pay.discoverTitle).assertExists()
        click(pay.howTitle.uppercase())
        rule.onNodeWithText("once for 19,99 zł and get 1000 Goodies", substring = true).assertExists()
        rule.onNodeWithText("about 200 photos", substring = true).assertExists()
        click(pay.howOk.uppercase())
        rule.onNodeWithText(pay.discoverTitle).assertDoesNotExist()
        ui { vm.maybeShowHelp() }
        assertFalse(vm.showTip)
        val email = TestKit.signIn(vm)
        b.account(email).admin = true
        ui { vm.refreshMe() }
        until { vm.profile?.isAdmin == true }
        click(pay.navAccount.uppercase())
        click(s.adminPanel.uppercase())
        assertEquals(b.base() + "/admin", lastOpened())
        click(pay.legalAboutLink)
        assertEquals(b.base() + "/", lastOpened())
    }
}
