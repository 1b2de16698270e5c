/*
 * Builds the scan start screen and a few shared top-bar widgets. ScanStart takes photos from the
 * camera or the system photo picker and passes them to AppViewModel.addPhotos. Camera photos are
 * written to a cache file that is exposed through FileProvider. The view model's fields then
 * decide what the screen shows: photos, scanning, progress, serverReady, error and usage. A single
 * Animatable drives a staggered entrance through scanEnter, and the introPending flag makes that
 * entrance play until it has completed once. While a scan runs, the photo tile shows ScanSweep and
 * the scan button is replaced by a progress card.
 */
package pl.brimera.fridgook.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.LocalPay
import pl.brimera.fridgook.LocalStrings
import pl.brimera.fridgook.MAX_PHOTOS
import pl.brimera.fridgook.Languages

/**
 * Ekran startowy skanu. Zdjęcia: można dodać jedno lub kilka (kadry z kilku ujęć) —
 * ekran zbiera je w taśmę miniatur, a skan rusza dopiero po „Skanować”.
 */
/** Prywatny plik docelowy dla zdjęcia z aparatu — udostępniany przez FileProvider. */
private fun newPhotoUri(context: Context): Uri {
    // The file itself is not created here; the camera app writes to it through the returned
    // content URI.
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    // Usuń stare pliki zdjęć, żeby nie narastały w cache.
    dir.listFiles()?.forEach { it.delete() }
    // The millisecond timestamp gives each capture its own file name, so a URI handed to an
    // earlier launch does not point at a later picture.
    val file = File(dir, "fridge_${System.currentTimeMillis()}.jpg")
    // The authority must match a FileProvider registered by the app, and the photos directory must
    // be covered by its paths, or getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}

/**
 * Screen state lives in AppViewModel, except for the pending camera URI and the entrance
 * animation. The screen recomposes from the view model's fields and reports every user action back
 * through its methods.
 */
@Composable
fun ScanStart(vm: AppViewModel) {
    val s = LocalStrings.current
    val context = LocalContext.current

    // URI zdjęcia z aparatu czeka na rezultat launchera (przetrwa rotację).
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }

    // Zdjęcie z APARATU → trafia do listy zdjęć.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        cameraUri?.let { if (ok) vm.addPhotos(listOf(Uri.parse(it))) }
    }
    // Wybór Z GALERII — do 6 zdjęć naraz (kilka kadrów jednej lodówki).
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_PHOTOS),
    ) { uris -> if (uris.isNotEmpty()) vm.addPhotos(uris) }

    // „Zrób zdjęcie": otwiera aparat; gdy nie można dodać zdjęcia, przekazuje pustą listę.
    val takePhoto = {
        if (!vm.canAddPhoto) vm.addPhotos(emptyList())
        else {
            // The URI is stored before launch because the TakePicture result gives only a success
            // flag, not the location. Without it, the callback could not tell which file to add.
            val uri = newPhotoUri(context); cameraUri = uri.toString(); takePicture.launch(uri)
        }
    }
    // „Wybierz z galerii": systemowy wybór obrazu.
    val pickFromGallery = {
        if (!vm.canAddPhoto) vm.addPhotos(emptyList())
        else pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // Wejście ekranu: jednorazowa animacja (gdy intro); po niej stan trwały.
    val enter = remember { Animatable(if (vm.introPending) 0f else 1f) }
    // Keyed on Unit, the effect runs once each time ScanStart enters composition. If it is
    // cancelled mid-animation, animateTo throws, the line below it is skipped and introPending
    // stays true, so the intro plays again on the next entry.
    LaunchedEffect(Unit) {
        if (vm.introPending) {
            enter.animateTo(1f, tween(1100, easing = LinearEasing))
            vm.introPending = false
        }
    }

    // Cała strona przewija się w pionie.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The orders 0 to 4 passed to scanEnter stagger the title, the lede, the photo tile, the
        // add buttons and the scan button, in that sequence.
        Text(s.title.uppercase(), style = titleStyle.copy(fontSize = 38.sp, lineHeight = 38.sp),
            modifier = Modifier.scanEnter(enter, 0))
        Text(s.lede, color = muted, fontSize = 15.sp,
            lineHeight = 21.sp, modifier = Modifier.scanEnter(enter, 1))
        // Podpowiedź z przyciskiem pomocy i zamknięciem.
        if (vm.showTip) {
            val pay = LocalPay.current
            Row(
                Modifier.fillMaxWidth().brutal(lilac, RLg, 2.dp)
                    .padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(pay.discoverTitle, color = onAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // dismissTip gets true from the help button and false from the close box; the view
                // model decides what that flag changes.
                BrutalButton(text = pay.howTitle, onClick = { vm.dismissTip(true) }, bg = cardC,
                    color = ink, compact = true)
                // The 44 dp box makes the whole square clickable, not only the close glyph.
                Box(Modifier.size(44.dp).clickable { vm.dismissTip(false) },
                    contentAlignment = Alignment.Center) {
                    Text("✕", color = onAccent, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Duży kafel zdjęcia (`photo`), a pod nim przyciski dodawania.
        val photo = vm.photo
        // Dotknięcie kafla: bez zdjęć otwiera aparat, a gdy są już zdjęcia — wybór z galerii.
        val openPhoto = { if (vm.photos.isEmpty()) takePhoto() else pickFromGallery() }
        // The 6 dp end and bottom padding matches the offset given to pressable and brutal. Taps
        // are ignored while a scan runs, and the aspect ratio makes the tile slightly wider than
        // it is tall.
        Box(
            Modifier.scanEnter(enter, 2)
                .padding(end = 6.dp, bottom = 6.dp)
                .fillMaxWidth()
                .aspectRatio(1.1764705f)
                .pressable(enabled = !vm.scanning, offset = 6.dp, onClick = openPhoto)
                .brutal(sky, RXl, 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (photo != null) {
                // The ImageBitmap wrapper is remembered per photo object, so it is rebuilt only
                // when vm.photo becomes a different instance.
                val bmp = remember(photo) { photo.asImageBitmap() }
                Image(bmp, contentDescription = s.fridgeHint, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Box(
                        Modifier.size(92.dp)
                            .brutal(yellow, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text("📷", fontSize = 38.sp) }
                    Text(
                        s.fridgeHint.uppercase(),
                        modifier = Modifier.clip(CircleShape).background(Color.White)
                            .border(2.dp, onAccent, CircleShape).padding(horizontal = 14.dp, vertical = 6.dp),
                        color = onAccent,
                        style = titleStyle.copy(color = onAccent, fontSize = 14.sp,
                            lineHeight = 16.sp, letterSpacing = 0.3.sp),
                    )
                }
            }
            // The sweep is emitted after the image or placeholder, so it is drawn on top of them.
            if (vm.scanning) ScanSweep()
        }

        // Przyciski dodawania zdjęć: aparat i galeria.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
            modifier = Modifier.scanEnter(enter, 3)) {
            // Both add buttons stay visible during a scan but are disabled. Their handlers check
            // canAddPhoto before launching anything.
            BrutalButton(text = s.takePhoto, onClick = takePhoto, enabled = !vm.scanning,
                bg = cardC, compact = true, modifier = Modifier.weight(1f))
            BrutalButton(text = s.fromGallery, onClick = pickFromGallery, enabled = !vm.scanning,
                bg = cardC, compact = true, modifier = Modifier.weight(1f))
        }

        // Taśma miniatur (gdy są zdjęcia) — pod przyciskami. Kafel dodawania otwiera wybór z galerii.
        if (vm.photos.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PhotoStrip(vm, onGallery = pickFromGallery)
                // The hint appears only when there is exactly one photo and no scan is running.
                if (vm.photos.size == 1 && !vm.scanning) {
                    Text(s.photosHint, color = muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        }

        // Skan trwa: znika wielki przycisk „Skanować" i wpada kompaktowy
        // pasek postępu — zdjęcie (duże, u góry) i status widać więc jednocześnie.
        if (vm.scanning) {
            BrutalCard {
                Row(verticalAlignment = Alignment.Top) {
                    Text(vm.stage, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Progress is a 0..1 fraction, and toInt truncates: 0.437 is shown as 43%.
                    Text("${(vm.progress * 100).toInt()}%",
                        style = titleStyle.copy(fontSize = 15.sp, letterSpacing = 0.sp, lineHeight = 18.sp))
                }
                BrutalProgress(vm.progress)
                // Opis bieżącej operacji, gdy jest.
                if (vm.progressNote.isNotEmpty())
                    Text(vm.progressNote, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        } else {
            // serverReady has three states: null while the server wakes, false when it is down,
            // and true when it is ready. The button is enabled only when there is at least one
            // photo and the server is ready.
            val enabled = vm.photos.isNotEmpty() && vm.serverReady == true
            // Example: with a ready server and three photos the label is the scan text followed by
            // (3). Any state other than true shows the waiting label, whatever the photo count.
            val label = when {
                vm.serverReady != true -> s.waitingServer   // czeka na serwer / trwa dobudzanie
                vm.photos.size > 1 -> "${s.scan} (${vm.photos.size})"
                else -> s.scan
            }
            // The loading look is used only in the null state, so a server marked false gives a
            // plain disabled button.
            BrutalButton(
                text = label, onClick = vm::scan, enabled = enabled,
                loading = vm.serverReady == null,
                modifier = Modifier.fillMaxWidth().scanEnter(enter, 4),
            )
        }

        // Ile skanów zostało; ostrzeżenie wyróżnione kolorem `lo`.
        if (!vm.scanning) {
            // usageText returns null when there is nothing to show. Otherwise it returns a value
            // that is destructured into the text and a warn flag, and the flag picks the colour.
            usageText(vm)?.let { (text, warn) ->
                Text(text, color = if (warn) lo else muted, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            }
            AccountBanner(vm)
        }

        // Błąd lub stan serwera.
        val error = vm.error
        // A non-null error takes precedence over both server messages. The server hints are hidden
        // during a scan, and a ready server with no error shows nothing here.
        when {
            error != null -> Text(error, color = lo, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            vm.serverReady == null && !vm.scanning -> Text(s.serverWaking, color = muted, fontSize = 12.sp)
            vm.serverReady == false && !vm.scanning -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.serverDown, color = lo, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Retry calls wakeServer directly; the text above then changes as serverReady
                // changes.
                BrutalButton(s.retry, vm::wakeServer, bg = cardC, compact = true)
            }
        }
        Text(
            "© Przykładowy Autor",
            color = muted, fontSize = 11.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        )
    }
}

/**
 * Wejście elementu ekranu skanu: zanikanie i wjazd od dołu, stopniowane według `order`.
 */
private fun Modifier.scanEnter(enter: Animatable<Float, AnimationVector1D>, order: Int): Modifier =
    graphicsLayer {
        // Stopniowanie + szybkie przejście rozkłada sekwencję na czas animacji wejścia.
        val p = ((enter.value - order * 0.10f) / 0.45f).coerceIn(0f, 1f)
        // Each element starts when enter passes order × 0.10 and finishes 0.45 later. Order 2 runs
        // from 0.20 to 0.65, so at enter = 0.5, p = (0.5 − 0.2) / 0.45 ≈ 0.67. The last order, 4,
        // ends at 0.85, before enter reaches 1.
        val eased = FastOutSlowInEasing.transform(p)
        alpha = eased
        // graphicsLayer translation is in pixels, so density converts the 36 dp offset. At p = 0
        // the element sits 36 dp lower and is fully transparent.
        translationY = (1f - eased) * 36f * density
    }

/** Żółta smuga, która przejeżdża po zdjęciu w górę i w dół, gdy trwa skan. */
@Composable
private fun ScanSweep() {
    // y moves from 2% to 94% of the tile height in 1500 ms, then back again. It repeats for as
    // long as ScanSweep stays composed.
    val t = rememberInfiniteTransition(label = "sweep")
    val y by t.animateFloat(
        0.02f, 0.94f,
        infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "y",
    )
    Canvas(Modifier.fillMaxSize()) {
        // y places the band's top edge as a fraction of the canvas height; the band reaches 10 dp
        // below that edge.
        val yPx = size.height * y
        // Żółta smuga.
        drawRect(yellow, topLeft = Offset(0f, yPx), size = Size(size.width, 10.dp.toPx()))
        // Dwie linie w kolorze onAccent — nad i pod smugą.
        drawLine(onAccent, Offset(0f, yPx), Offset(size.width, yPx), strokeWidth = 2.dp.toPx())
        // The second line sits exactly at the band's lower edge, yPx plus the same 10 dp used for
        // the rectangle height.
        drawLine(onAccent, Offset(0f, yPx + 10.dp.toPx()), Offset(size.width, yPx + 10.dp.toPx()), strokeWidth = 2.dp.toPx())
    }
}

/**
 * Taśma miniatur wybranych zdjęć.
 */
@Composable
private fun PhotoStrip(vm: AppViewModel, onGallery: () -> Unit) {
    // Thumbnails come first in vm.photos order, and the optional add tile always comes after them
    // at the end of the row.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Miniatury rysowane leniwie — tylko widoczne kafle.
        val photos = vm.photos
        itemsIndexed(photos) { i, photo ->
            Box(Modifier.size(76.dp)) {
                StackTile(photo, vm, i)
            }
        }
        // Kafel dodawania na końcu taśmy, gdy można dodać zdjęcie i nie trwa skan.
        if (vm.canAddPhoto && !vm.scanning) {
            item {
                PhotoAddTile(onGallery)
            }
        }
    }
}

/** Przycisk-żeton: wyróżniony żółtym, gdy `selected`. */
@Composable
fun PillButton(
    text: String, selected: Boolean, enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Selection changes only the background colour; the button always fills the available width.
    BrutalButton(
        text = text, onClick = onClick, enabled = enabled,
        bg = if (selected) yellow else cardC,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Górny pasek strony: logo + wybór języka + akcje. */
@Composable
fun TopBar(
    lang: String, onLang: (String) -> Unit,
    extraActions: @Composable () -> Unit = {},
    trailingActions: @Composable () -> Unit = {},
) {
    // The weighted Spacer pushes everything after the title to the end of the bar. extraActions
    // are placed before the language menu, and trailingActions after the theme button.
    Row(
        Modifier.fillMaxWidth().height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FridgeMark()
        Spacer(Modifier.width(10.dp))
        Text("Fridgook", style = titleStyle.copy(fontSize = 20.sp, letterSpacing = 0.sp, lineHeight = 22.sp))
        Spacer(Modifier.weight(1f))
        extraActions()
        LanguageMenu(lang = lang, onLang = onLang)
        Spacer(Modifier.width(8.dp))
        ThemeButton()
        trailingActions()
    }
}

/** Przełącznik jasny ↔ ciemny — zapamiętany w SharedPreferences. */
@Composable
fun ThemeButton() {
    val context = LocalContext.current
    // The flag is flipped before writing, so the saved string is the new theme. apply writes in
    // the background and reports no failure.
    BrutalIconButton(
        onClick = {
            ThemeState.dark = !ThemeState.dark
            context.getSharedPreferences("fridgook", Context.MODE_PRIVATE).edit()
                .putString("theme", if (ThemeState.dark) "dark" else "light").apply()
        },
    ) {
        Text(if (ThemeState.dark) "☀" else "☾")
    }
}

/** Wybór języka: przycisk z kodem języka i rozwijana lista (DropdownMenu). */
@Composable
fun LanguageMenu(lang: String, onLang: (String) -> Unit) {
    // The open state is held only with remember, so the menu closes after a configuration change.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .border(2.dp, ink, CircleShape)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("🌐 ${lang.uppercase()}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        // The dropdown is anchored to the outer Box, so it opens at the language button.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each entry is destructured into a code and a display name. Choosing one closes the
            // menu first and then reports the code, even when it equals the current lang.
            Languages.forEach { (code, name) ->
                DropdownMenuItem(
                    text = { LanguageItem(name, code, lang) },
                    onClick = { open = false; onLang(code) },
                )
            }
        }
    }
}

/**
 * Pigułka konta (gdy konta są włączone): bez profilu — zaproszenie do logowania;
 * po zalogowaniu — liczba kredytów albo symbol admina.
 */
@Composable
fun AccountPill(vm: AppViewModel) {
    val s = LocalStrings.current
    // Nothing is drawn when usage is unknown or accounts are disabled; the function returns before
    // emitting any layout.
    val u = vm.usage ?: return
    if (!u.enabled) return
    // Example: a signed-in non-admin whose profile has 5 credits sees ◆ 5. If the profile's
    // credits are null, u.credits is shown instead.
    val text = when {
        vm.profile == null -> s.signIn
        u.isAdmin -> "◆ ∞"   // admin: symbol zamiast liczby
        else -> "◆ ${vm.profile?.credits ?: u.credits}"
    }
    // The 2 dp end and bottom padding matches the pressable offset and the brutal size. A tap
    // anywhere on the pill calls openAccount.
    Box(
        modifier = Modifier
            .padding(end = 2.dp, bottom = 2.dp)
            .pressable(offset = 2.dp, onClick = { vm.openAccount() })
            .brutal(yellow, RMd, 2.dp)
            .height(44.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the pill to a single line for both the sign-in text and long credit
        // counts.
        Text(
            text, color = onAccent, maxLines = 1,
            style = titleStyle.copy(color = onAccent, fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 16.sp),
        )
    }
}
