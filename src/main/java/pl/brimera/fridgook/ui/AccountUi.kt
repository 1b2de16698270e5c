package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Languages
import pl.brimera.fridgook.Payment
import pl.brimera.fridgook.PayStrings
import pl.brimera.fridgook.fill

/**
 * Zakładka konta: e-mail, status, saldo Goodies i limity, płatność oczekująca, doładowanie,
 * historia płatności, ustawienia (motyw, język), bezpieczeństwo, wylogowanie, panel admina
 * i linki prawne.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountTab(vm: AppViewModel) {
    val s = vm.s
    val pay = vm.pay
    val context = LocalContext.current
    val profile = vm.profile
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(s.account, style = titleStyle.copy(fontSize = 20.sp, lineHeight = 24.sp, letterSpacing = 0.sp))
        if (profile == null) {
            // Bez konta: zaproszenie do założenia konta albo logowania.
            BrutalCard(Modifier.fillMaxWidth()) {
                Text(pay.accountRegTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(vm.payFill(pay.accountRegText), color = muted, fontSize = 14.sp)
                if (vm.payConfig.enabled)
                    BrutalButton(vm.payFill(pay.accountRegLink), OpenSignupAction(vm), Modifier.fillMaxWidth())
                BrutalButton(s.signIn, OpenLoginAction(vm), Modifier.fillMaxWidth(), bg = cardC)
            }
        } else {
            BrutalCard(Modifier.fillMaxWidth()) {
                SectionLabel(s.signedInAs)
                Text(profile.email, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(pay.accountStatus, color = muted, fontSize = 13.sp)
                    when (profile.status) {
                        "pending" -> Badge(pay.statusUnpaidLbl, midBg)
                        "blocked" -> Badge(pay.statusBlockedLbl, loBg)
                        else -> Badge(pay.statusActiveLbl, hiBg)
                    }
                }
            }

            // Saldo i limity.
            BrutalCard(Modifier.fillMaxWidth()) {
                SectionLabel(pay.cardBalanceTitle)
                val u = vm.usage
                when {
                    profile.isAdmin || u?.isAdmin == true -> Text(s.adminNoLimits, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    profile.status == "pending" && u != null ->
                        Text(pay.freeInfoLeft.fill("left" to u.photosLeft, "limit" to u.photosLimit), fontSize = 14.sp)
                    else -> Text(vm.payFill(pay.balLine, "n" to profile.credits), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                if (u != null && u.recipesLimit > 0)
                    Text(s.freeRecipes.fill("left" to u.recipesLeft, "limit" to u.recipesLimit), color = muted, fontSize = 13.sp)
                if (profile.status == "active" && vm.payConfig.topups.isNotEmpty())
                    BrutalButton(vm.topupLabel(), vm::openTopup, Modifier.fillMaxWidth())
            }

            // Konto czeka na płatność.
            if (profile.status == "pending") {
                BrutalCard(Modifier.fillMaxWidth(), color = yellow) {
                    Text(pay.pendTitle, color = onAccent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(vm.payFill(pay.pendText), color = onAccent, fontSize = 14.sp)
                    BrutalButton(
                        if (vm.payBusy) pay.pendLoading else vm.payFill(pay.pendCta),
                        { vm.startCheckout("activation") },
                        Modifier.fillMaxWidth(), bg = cardC, loading = vm.payBusy,
                    )
                    Text(pay.pendHint, color = onAccent, fontSize = 12.sp)
                    LinkText(pay.pendCheck, vm::refreshMe)
                }
            }

            // Historia płatności.
            BrutalCard(Modifier.fillMaxWidth()) {
                SectionLabel(pay.paymentsTitle)
                if (vm.payments.isEmpty()) Text(pay.paymentsEmpty, color = muted, fontSize = 13.sp)
                vm.payments.forEach { p -> PaymentRow(vm, pay, p) }
            }
        }

        // Ustawienia.
        BrutalCard(Modifier.fillMaxWidth()) {
            SectionLabel(pay.settingsTitle)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(pay.settingsTheme, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                AccountDarkSwitch(context)
            }
            Text(pay.settingsLang, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Languages.forEach { (code, name) -> BrutalChip(name, vm.lang == code) { vm.changeLanguage(code) } }
            }
        }

        if (profile != null) {
            BrutalCard(Modifier.fillMaxWidth()) {
                SectionLabel(pay.settingsSecurity)
                BrutalButton(pay.settingsChangePassword, { vm.openSheet("password") }, Modifier.fillMaxWidth(), bg = cardC)
                BrutalButton(pay.delTitle, { vm.openSheet("delete") }, Modifier.fillMaxWidth(), bg = cardC)
                if (profile.isAdmin)
                    BrutalButton(s.adminPanel, { vm.openAdminPanel(context) }, Modifier.fillMaxWidth(), bg = cardC)
                BrutalButton(s.signOut, vm::logout, Modifier.fillMaxWidth(), bg = red)
            }
        }

        // Pomoc i linki prawne.
        BrutalCard(Modifier.fillMaxWidth()) {
            SectionLabel(pay.legalTitle)
            LinkText(pay.howTitle) { vm.helpOpen = true }
            LinkText(pay.legalAboutLink) { vm.openSite("/") }
            LinkText(pay.consentTerms) { vm.openSite("/terms") }
            LinkText(pay.consentPrivacy) { vm.openSite("/privacy") }
        }
    }
}

/** Jedna płatność: cel, kwota, Goodies, data, status i paragon. */
@Composable
private fun PaymentRow(vm: AppViewModel, pay: PayStrings, p: Payment) {
    val status = when (p.status) {
        "paid" -> pay.payStatusActive
        "refunded" -> pay.payStatusRefunded
        "partially_refunded" -> pay.payStatusRefundedPartly
        "pending" -> pay.payStatusPending
        "failed" -> pay.payStatusFailed
        else -> p.status
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (p.kind == "topup") pay.paymentPurposeTopup else pay.paymentPurposeSignup,
                fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
            )
            Text(p.amount, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Badge(status, if (p.status == "paid") hiBg else if (p.status == "pending") midBg else surface2)
            if (p.credits > 0) Text("+${p.credits} ${vm.s.goodies}", color = muted, fontSize = 13.sp)
            p.createdAt?.let { Text(it.take(10), color = muted, fontSize = 13.sp) }
        }
        p.receiptUrl?.let { url -> LinkText(pay.paymentsInvoice) { vm.openUrl(url) } }
    }
}

/** Arkusz doładowania: pakiety z payConfig.topups (odznaka, bonus, cena). */
@Composable
internal fun TopupSheet(vm: AppViewModel) {
    val pay = vm.pay
    val cost = vm.usage?.photoCost ?: vm.payConfig.photoCost
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SheetTitle(pay.topupTitle)
        Text(pay.topupHint, color = muted, fontSize = 14.sp)
        vm.payConfig.topups.forEach { pack ->
            BrutalCard(Modifier.fillMaxWidth(), shadow = 2.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("◆ ${pack.goodies} ${vm.s.goodies}", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    when (pack.badge) {
                        "" -> {}
                        "popular" -> Badge(pay.topupBadgeBest, yellow, onAccent)
                        "best" -> Badge(pay.topupBadgeDeal, mint, onAccent)
                        else -> Badge(pack.badge, yellow, onAccent)
                    }
                }
                if (pack.bonusPct > 0) Text(pay.topupBadgeBonus.fill("pct" to pack.bonusPct), color = hi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (cost > 0) Text(pay.topupPaygLabel.fill("photos" to pack.goodies / cost), color = muted, fontSize = 13.sp)
                BrutalButton(
                    pay.topupBuyCta.fill("price" to pack.price),
                    { vm.startCheckout("topup", pack.id) },
                    Modifier.fillMaxWidth(), loading = vm.payBusy,
                )
            }
        }
    }
}

/** Arkusz „Jak to działa”: teksty uzupełnione cenami i kosztami z payFill. */
@Composable
internal fun HelpSheet(vm: AppViewModel) {
    val pay = vm.pay
    val paid = vm.profile?.status == "active"
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SheetTitle(pay.howSheetTitle)
        listOf(
            pay.howText1Title to pay.howText1Body,
            pay.howText2Title to pay.howText2Body,
            pay.howText3Title to pay.howText3Body,
            pay.howText4Title to if (paid) pay.howText4BodyPaid else pay.howText4Body,
            pay.howText5Title to pay.howText5Body,
            pay.howText6Title to pay.howText6Body,
        ).forEachIndexed { i, (title, body) ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Badge("${i + 1}", holoColors[i % holoColors.size], onAccent)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(vm.payFill(title), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(vm.payFill(body), color = muted, fontSize = 14.sp)
                }
            }
        }
        BrutalButton(pay.howOk, { vm.helpOpen = false }, Modifier.fillMaxWidth())
    }
}
