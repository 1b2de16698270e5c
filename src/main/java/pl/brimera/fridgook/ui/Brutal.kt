/*
 * Shared Compose building blocks in a neobrutalist style: a shape scale, one border width, the
 * brutal modifier that draws a hard offset shadow behind a clipped, bordered background, and the
 * pressable modifier that shifts an element while pressed and fires haptic feedback before the
 * click. BrutalButton, BrutalChip and BrutalIconButton combine a press offset with a brutal
 * shadow, so the face slides toward its shadow when touched. Cards, the empty state, the skeleton,
 * the progress bar and the sheet reuse the same shapes and border. Modifier order carries meaning
 * throughout: offset before drawing moves the whole face, and padding after brutal lands inside
 * the border.
 */
package pl.brimera.fridgook.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Zaokrąglenia skali. */
val RSm = RoundedCornerShape(8.dp)
val RMd = RoundedCornerShape(12.dp)
val RLg = RoundedCornerShape(16.dp)
val RXl = RoundedCornerShape(22.dp)

/** Standardowa grubość obrysu. */
val Bw = 3.dp

/**
 * Styl neobrutalizmu: jedna mocna kreska + twarda, nieprzezroczysta
 * przesunięta powierzchnia. Rysuje przez drawBehind + Outline, więc działa
 * na dowolnym kształcie (okrągłym, pigułce, karcie).
 */
fun Modifier.brutal(
    bg: Color,
    shape: Shape = RLg,
    shadow: Dp = 4.dp,
    border: Dp = Bw,
    borderColor: Color? = null,
): Modifier = this
    .drawBehind {
        // A zero shadow skips drawing entirely: BrutalButton passes 0dp when it cannot be tapped,
        // and BrutalChip does so when filled or disabled. The outline is built from the current
        // draw size, so any Shape works.
        if (shadow > 0.dp) {
            val outline = shape.createOutline(size, layoutDirection, this)
            // This moves the canvas right and down by the shadow, paints the outline in shadowC,
            // then moves back. The finally block restores the transform even if drawing throws, so
            // later drawing is not left shifted. At 4dp and density 2 that is 8px each way.
            // Because drawBehind comes before clip, the shadow is not cut off by the shape clip.
            drawContext.transform.translate(shadow.toPx(), shadow.toPx())
            try { drawOutline(outline, shadowC) } finally {
                drawContext.transform.translate(-shadow.toPx(), -shadow.toPx())
            }
        }
    }
    .clip(shape)
    .background(bg)
    .border(border, borderColor ?: ink, shape)

/**
 * Klik z wibracją: naciśnięcie przesuwa element w prawo i w dół
 * o [offset] minus 1dp, puszczone — wraca. Bez wskaźnika ripple.
 */
@Composable
fun Modifier.pressable(
    enabled: Boolean = true,
    offset: Dp = 4.dp,
    onClick: () -> Unit,
): Modifier {
    // The remembered source keeps the same interaction stream across recompositions. The pressed
    // flag recomposes this modifier on each press and release.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    // With the default 4dp, a press moves the element 3dp right and down. A disabled element never
    // moves.
    val off = if (pressed && enabled) offset - 1.dp else 0.dp
    // The lambda is rebuilt only when haptic or onClick changes. It always vibrates first and then
    // calls onClick.
    val tapped = remember(haptic, onClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    // Offset comes before clickable, so the touch area moves with the face. indication = null
    // removes the ripple, which leaves the offset as the only visual press feedback.
    return this
        .offset(x = off, y = off)
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = tapped,
        )
}

/**
 * Przycisk: obrys, twardy cień, domyślnie tło yellow. Nieaktywny lub w trakcie
 * ładowania — przygaszony i opuszczony o pół cienia.
 */
@Composable
fun BrutalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bg: Color = yellow,
    color: Color? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    /** Mniejszy wariant: niższy, z mniejszym cieniem i tekstem. */
    compact: Boolean = false,
    /** Ikona przed etykietą. */
    icon: (@Composable RowScope.() -> Unit)? = null,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    // lift is both the idle shadow depth and the reference for the press offset: 4dp normally, 2dp
    // compact.
    val lift = if (compact) 2.dp else 4.dp
    val tappable = enabled && !loading
    // For a normal button, pressed gives 3dp, disabled or loading gives 2dp, and idle gives 0dp.
    // For a compact button the same cases give 1dp, 1dp and 0dp.
    val off = when {
        pressed && tappable -> lift - 1.dp
        !tappable -> lift / 2
        else -> 0.dp
    }
    // An explicit color wins. Otherwise the foreground is picked by equality with a few known
    // backgrounds, and any other bg falls back to onAccent.
    val fg = color ?: when (bg) {
        cardC, surface2 -> ink
        blue -> Color.White
        else -> onAccent
    }
    // Same haptic-then-click wrapper as in pressable, kept here because the button reads its own
    // press state to compute both offset and shadow.
    val tapped = remember(haptic, onClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    // The shadow passed to brutal is lift - off. Idle it is 4dp, and pressed it is 4 - 3 = 1dp, so
    // the right and bottom edge of face plus shadow stays at 4dp while the face sinks. When the
    // button cannot be tapped there is no shadow, a 2dp offset and a 0.55 alpha background.
    Row(
        modifier = modifier
            .offset(x = off, y = off)
            .brutal(bg.copy(alpha = if (tappable) 1f else 0.55f), RMd, if (tappable) lift - off else 0.dp)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = tappable,
                onClick = tapped,
            )
            .heightIn(min = if (compact) 44.dp else 52.dp)
            .padding(horizontal = if (compact) 14.dp else 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading takes priority: the spinner replaces the icon, and the icon returns only when
        // loading is false.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = fg,
                strokeWidth = 2.5.dp,
            )
            Spacer(Modifier.width(10.dp))
        } else if (icon != null) {
            icon()
            Spacer(Modifier.width(8.dp))
        }
        // The label is uppercased. The color argument overrides the color in the style, so the
        // label drops to 0.7 alpha when the button cannot be tapped.
        Text(
            text = text.uppercase(),
            color = fg.copy(alpha = if (tappable) 1f else 0.7f),
            style = titleStyle.copy(
                color = fg,
                fontSize = if (compact) 13.sp else 15.sp,
                letterSpacing = 0.3.sp,
                lineHeight = 18.sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/** Karta grupująca treść w kolumnie; domyślnie tło cardC. */
@Composable
fun BrutalCard(
    modifier: Modifier = Modifier,
    color: Color = cardC,
    shadow: Dp = 4.dp,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after brutal, so contentPadding sits inside the border. Children are spaced
    // 8dp apart.
    Column(
        modifier = modifier
            .brutal(color, RLg, shadow)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Chip filtra / wyboru. Zaznaczony = tło ink, tekst paper. */
@Composable
fun BrutalChip(
    label: String,
    filled: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // padding(end=2, bottom=2): każdy chip sam „niesie” swój cień (w prawo
    // i w dół 2dp) w layoucie.
    Box(
        modifier = Modifier
            .padding(end = 2.dp, bottom = 2.dp)
            .pressable(enabled = enabled, offset = 2.dp, onClick = onClick)
            .brutal((if (filled) ink else cardC), CircleShape, shadow = if (filled || !enabled) 0.dp else 2.dp, border = 2.dp)
            .heightIn(min = 36.dp)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A filled chip uses paper whether enabled or not. An unfilled chip uses ink when enabled
        // and muted when disabled. The pressable offset of 2dp means a press moves the chip 1dp
        // while its 2dp shadow stays drawn.
        Text(text = label, color = if (filled) paper else if (enabled) ink else muted,
            fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Stemplowana etykieta w pigułce z obrysem. */
@Composable
fun Badge(text: String, bg: Color, fg: Color = ink) {
    // Badge has no shadow and no click handling. It is only a clip, background and 2dp border on a
    // pill shape.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .border(2.dp, ink, CircleShape)
            .padding(horizontal = 9.dp, vertical = 2.dp),
    ) {
        Text(text = text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** Kwadratowy przycisk z ikoną. */
@Composable
fun BrutalIconButton(onClick: () -> Unit, bg: Color = cardC, content: @Composable () -> Unit) {
    // size comes after brutal, so 44dp is the face including its border. A press moves it 1dp
    // against a fixed 2dp shadow.
    Box(
        modifier = Modifier
            // jak BrutalChip: padding(end=2, bottom=2) rezerwuje miejsce na cień.
            .padding(end = 2.dp, bottom = 2.dp)
            .pressable(offset = 2.dp, onClick = onClick)
            .brutal(bg, RMd, shadow = 2.dp)
            .size(44.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Strzałka „wstecz” rysowana kreską o grubości [stroke] dp, z zaokrąglonymi końcami. */
@Composable
fun BrutalBackIcon(modifier: Modifier, color: Color, stroke: Float) {
    // The arrow scales with the Canvas size given by the modifier. Only the stroke is in dp,
    // converted to pixels here.
    Canvas(modifier) {
        val w = stroke.dp.toPx()
        // All three lines start at the tip, 15% from the left at mid height. For a 24dp box the
        // tip is at (3.6, 12), the shaft ends at (20.4, 12), and the wings end at (12, 3.6) and
        // (12, 20.4).
        val tip = Offset(size.width * 0.15f, size.height / 2)
        drawLine(color, tip, Offset(size.width * 0.85f, size.height / 2), w, StrokeCap.Round)
        drawLine(color, tip, Offset(size.width * 0.5f, size.height * 0.15f), w, StrokeCap.Round)
        drawLine(color, tip, Offset(size.width * 0.5f, size.height * 0.85f), w, StrokeCap.Round)
    }
}

/** Etykieta bloku nad sekcją (wielkie litery, muted). */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // muted is set both as the color argument and in the style. The argument takes effect.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = muted,
        style = titleStyle.copy(fontSize = 12.sp, letterSpacing = 1.2.sp, color = muted, lineHeight = 14.sp),
    )
}

/** Stan pusty: duży symbol z podkładką, nagłówek, tekst i miejsce
 *  na opcjonalne przyciski. */
@Composable
fun EmptyState(
    symbol: String,
    title: String,
    text: String,
    accent: Color = lilac,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    // The outer card uses RXl with the default 4dp shadow. The symbol tile, title, text and
    // actions all share the 12dp vertical spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .brutal(cardC, RXl)
            .padding(horizontal = 18.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .brutal(accent, RLg, shadow = 2.dp),
            contentAlignment = Alignment.Center,
        ) { Text(text = symbol, fontSize = 32.sp) }
        Text(text = title, style = titleStyle.copy(fontSize = 20.sp, letterSpacing = 0.sp, lineHeight = 24.sp), textAlign = TextAlign.Center)
        Text(text = text, color = muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        // The default actions are empty and add no child, so no extra spacing appears.
        actions()
    }
}

/** Pasek-szkielet bloku ładowania: cardC z przebiegającym błyskiem surface2. */
@Composable
fun Skeleton(height: Dp) {
    // x runs linearly from 0 to 1 every 1100ms and jumps back to 0 on each restart.
    val tr = rememberInfiniteTransition(label = "skeleton")
    val x by tr.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "x",
    )
    // The highlight band runs from x*1800-600 to x*1800 pixels. At x=0 it covers -600..0, off the
    // left edge. At x=0.5 it covers 300..900, and at x=1 it covers 1200..1800. Beyond the band the
    // gradient's end colors (cardC) fill the rest, so the bar shows plain cardC between sweeps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .brutal(cardC, RLg)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(cardC, surface2, cardC),
                    start = Offset(x * 1800f - 600f, 0f),
                    end = Offset(x * 1800f, 0f),
                ),
            ),
    )
}

/** Pasek postępu: przebiegające ukośne paski yellow i jasnożółte. */
@Composable
fun BrutalProgress(progress: Float, modifier: Modifier = Modifier) {
    // off climbs from 0 to 40px every 700ms. The stripe period along the diagonal is the length of
    // (20,20), about 28.3px, and a 40px shift in x projected onto that diagonal is also about
    // 28.3px. A restart therefore lands on an identical pattern, with no visible jump.
    val tr = rememberInfiniteTransition(label = "stripes")
    val off by tr.animateFloat(
        initialValue = 0f, targetValue = 40f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing)),
        label = "s",
    )
    // zewnętrzny Box niesie ramkę; wnętrze ścięte do pigułki
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(22.dp)
            .clip(CircleShape)
            .background(surface2)
            .border(Bw, ink, CircleShape),
    ) {
        // The fill fraction is clamped to 0.03..1. A progress of 0 or below still shows a 3%
        // sliver, and anything above 1 fills the whole bar. The repeated gradient, with a hard
        // stop at 0.5, gives two equal-width diagonal stripes.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0.03f, 1f))
                .height(22.dp)
                .background(
                    brush = Brush.linearGradient(
                        0f to yellow,
                        0.5f to yellow,
                        0.5f to Color(0xFFFFE27F),
                        1f to Color(0xFFFFE27F),
                        start = Offset(off, 0f),
                        end = Offset(off + 20f, 20f),
                        tileMode = TileMode.Repeated,
                    ),
                ),
        )
    }
}

/**
 * Arkusz dolny w stylu brutal: krawędź 3dp u góry i po bokach, scrim,
 * wysuwa się od razu w całości.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrutalSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, and the empty dragHandle
    // removes the handle. The border modifier reuses the sheet's top-rounded shape so the stroke
    // follows the corners.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = cardC,
        contentColor = ink,
        scrimColor = Color.Black.copy(alpha = 0.5f),
        dragHandle = {},
        modifier = Modifier.border(Bw, ink, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)),
    ) {
        // imePadding keeps the content above the on-screen keyboard. The side and bottom padding
        // and 12dp spacing apply to every child the caller passes in.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
