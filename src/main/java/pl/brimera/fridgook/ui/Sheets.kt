package pl.brimera.fridgook.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.LocalPay
import pl.brimera.fridgook.fill

/**
 * Every sheet of the account flow, picked by vm.sheet, plus the top-up sheet (vm.topupOpen) and
 * the help sheet (vm.helpOpen). Closing a vm.sheet sheet sets it back to null.
 */
@Composable
fun AppSheets(vm: AppViewModel) {
    val close = { vm.sheet = null }
    when (vm.sheet) {
        "login" -> BrutalSheet(close) { LoginSheet(vm) }
        "signup" -> BrutalSheet(close) { SignupSheet(vm) }
        "forgot" -> BrutalSheet(close) { ForgotSheet(vm) }
        "password" -> BrutalSheet(close) { PasswordSheet(vm) }
        "delete" -> BrutalSheet(close) { DeleteAccountSheet(vm) }
        "dup" -> BrutalSheet(close) { DuplicatesSheet(vm) }
    }
    if (vm.topupOpen) BrutalSheet({ vm.topupOpen = false }) { TopupSheet(vm) }
    if (vm.helpOpen) BrutalSheet({ vm.helpOpen = false }) { HelpSheet(vm) }
}

/** Nagłówek arkusza. */
@Composable
internal fun SheetTitle(text: String) {
    Text(text, style = titleStyle.copy(fontSize = 22.sp, lineHeight = 26.sp, letterSpacing = 0.sp))
}

/** Pole formularza z etykietą; hasło z przełącznikiem pokaż / ukryj. */
@Composable
internal fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    password: Boolean = false,
    email: Boolean = false,
    placeholder: String? = null,
    singleLine: Boolean = true,
) {
    var shown by remember { mutableStateOf(false) }
    val pay = LocalPay.current
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        visualTransformation = if (password && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                password -> KeyboardType.Password
                email -> KeyboardType.Email
                else -> KeyboardType.Text
            },
        ),
        trailingIcon = if (password) {
            {
                Text(
                    if (shown) pay.passHide else pay.passShow,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { shown = !shown }.padding(horizontal = 10.dp),
                )
            }
        } else null,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Tekst-odnośnik (podkreślony, pogrubiony). */
@Composable
internal fun LinkText(text: String, onClick: () -> Unit) {
    Text(
        text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 6.dp),
    )
}

@Composable
internal fun ErrorText(text: String?) {
    if (text != null) Text(text, color = lo, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun LoginSheet(vm: AppViewModel) {
    val s = vm.s
    val pay = vm.pay
    var email by remember { mutableStateOf(vm.prefillEmail) }
    var password by remember { mutableStateOf("") }
    SheetTitle(s.signInTitle)
    Text(s.signInHint, color = muted, fontSize = 14.sp)
    FormField(s.email, email, { email = it }, email = true)
    FormField(s.password, password, { password = it }, password = true)
    ErrorText(vm.loginError)
    BrutalButton(
        if (vm.loginBusy) s.signingIn else s.signIn,
        { vm.login(email.trim(), password) },
        Modifier.fillMaxWidth(),
        loading = vm.loginBusy,
    )
    LinkText(pay.authForgotPassword) { vm.prefillEmail = email.trim(); vm.openSheet("forgot") }
    if (vm.payConfig.enabled) LinkText(pay.authRegisterSwitch, OpenSignupAction(vm))
}

@Composable
private fun SignupSheet(vm: AppViewModel) {
    val s = vm.s
    val pay = vm.pay
    var email by remember { mutableStateOf(vm.prefillEmail) }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var terms by remember { mutableStateOf(false) }
    var mismatch by remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SheetTitle(pay.accountRegTitle)
        Text(vm.payFill(pay.accountRegText), color = muted, fontSize = 14.sp)
        FormField(s.email, email, { email = it }, email = true)
        FormField(s.password, password, { password = it }, password = true)
        Text(pay.authRegisterPassHint, color = muted, fontSize = 12.sp)
        FormField(pay.authRegisterPassConfirm, repeat, { repeat = it }, password = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = terms, onCheckedChange = { terms = it })
            Text(pay.consentChecked, fontSize = 13.sp, modifier = Modifier.weight(1f).clickable { terms = !terms })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LinkText(pay.consentTerms) { vm.openSite("/terms") }
            LinkText(pay.consentPrivacy) { vm.openSite("/privacy") }
        }
        ErrorText(if (mismatch) pay.authErrPassMismatch else vm.signupError)
        BrutalButton(
            if (vm.signupBusy) pay.authRegisterCta else vm.payFill(pay.accountRegLink),
            {
                // The repeat field is checked here; e-mail, length and consent are checked by the
                // view model.
                mismatch = repeat != password
                if (!mismatch) vm.signup(email, password, terms)
            },
            Modifier.fillMaxWidth(),
            loading = vm.signupBusy,
        )
        Text(pay.authCheckoutNote, color = muted, fontSize = 12.sp)
        LinkText(pay.authLoginSwitch, OpenLoginAction(vm))
    }
}

@Composable
private fun ForgotSheet(vm: AppViewModel) {
    val s = vm.s
    val pay = vm.pay
    var email by remember { mutableStateOf(vm.prefillEmail) }
    SheetTitle(pay.resetTitle)
    if (vm.forgotSent) {
        Text(pay.resetSentTitle, fontSize = 14.sp)
    } else {
        Text(pay.resetIntro, color = muted, fontSize = 14.sp)
        FormField(s.email, email, { email = it }, email = true)
        ErrorText(vm.formError)
        BrutalButton(pay.resetSend, { vm.sendForgot(email) }, Modifier.fillMaxWidth(), loading = vm.formBusy)
    }
    LinkText(pay.resetBackToLogin, OpenLoginAction(vm))
}

@Composable
private fun PasswordSheet(vm: AppViewModel) {
    val s = vm.s
    val pay = vm.pay
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    SheetTitle(pay.settingsChangePassword)
    FormField(pay.settingsCurrentPassword, current, { current = it }, password = true)
    FormField(pay.settingsNewPassword, new, { new = it }, password = true)
    Text(pay.authRegisterPassHint, color = muted, fontSize = 12.sp)
    ErrorText(vm.formError)
    BrutalButton(pay.setSave, { vm.changePassword(current, new) }, Modifier.fillMaxWidth(), loading = vm.formBusy)
    BrutalButton(s.cancel, { vm.sheet = null }, Modifier.fillMaxWidth(), bg = cardC)
}

@Composable
private fun DeleteAccountSheet(vm: AppViewModel) {
    val s = vm.s
    val pay = vm.pay
    var password by remember { mutableStateOf("") }
    SheetTitle(pay.delConfirmTitle)
    Text(pay.delConfirmBody.fill("n" to (vm.profile?.credits ?: 0)), fontSize = 14.sp)
    FormField(pay.delPwLabel, password, { password = it }, password = true)
    ErrorText(vm.formError)
    BrutalButton(pay.delYes, { vm.deleteAccount(password) }, Modifier.fillMaxWidth(), bg = red,
        loading = vm.formBusy)
    BrutalButton(s.cancel, { vm.sheet = null }, Modifier.fillMaxWidth(), bg = cardC)
}

/** Każdy zapisywany produkt z dopasowaniem w lodówce: „ten sam” albo „nowy”. */
@Composable
private fun DuplicatesSheet(vm: AppViewModel) {
    val pay = vm.pay
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SheetTitle(pay.duplicateReviewTitle)
        Text(pay.duplicateReviewText, fontSize = 14.sp)
        Text(pay.duplicateReviewHint, color = muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrutalChip(pay.duplicateAllSame, vm.dupMatches.all { vm.dupSame[it.index] != false }) { vm.setAllDup(true) }
            BrutalChip(pay.duplicateAllNew, vm.dupMatches.all { vm.dupSame[it.index] == false }) { vm.setAllDup(false) }
        }
        vm.dupMatches.forEach { m ->
            // An unanswered match counts as the same item, as confirmDuplicates reads it.
            val same = vm.dupSame[m.index] != false
            BrutalCard(Modifier.fillMaxWidth(), shadow = 2.dp) {
                Text(vm.pendingNames.getOrNull(m.index) ?: m.item.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(pay.duplicateFrom.fill("name" to m.item.name), color = muted, fontSize = 13.sp)
                m.item.createdAt?.let { Text(pay.duplicateAddedAt.fill("date" to it.take(10)), color = muted, fontSize = 12.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BrutalChip(pay.duplicatePickSame, same) { vm.dupSame[m.index] = true }
                    BrutalChip(pay.duplicatePickNew, !same) { vm.dupSame[m.index] = false }
                }
            }
        }
        BrutalButton(pay.duplicateConfirm, vm::confirmDuplicates, Modifier.fillMaxWidth())
    }
}
