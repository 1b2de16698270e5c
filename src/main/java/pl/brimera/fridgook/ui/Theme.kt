package pl.brimera.fridgook.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.R

// Infographic-style visual system.
// Identity lives in color + type: warm cream paper, saturated accent fills,
// chunky ink shadows.
//
// Mode-dependent palette colors below use pick(light, dark); they read
// ThemeState.dark. Composables re-read them on recomposition — never cache a
// palette color in a remember/val that outlives a theme flip.

// Accent (mode-independent)
private val OnAccent = Color(0xFF0B0B0B)
/**
 * Accent fills stay the same in both modes and carry near-black text via onAccent, so they need no
 * dark variant.
 */
private val Yellow = Color(0xFFFFD23F)
private val Blue = Color(0xFF4D7CFE)
private val Pink = Color(0xFFFF8FD8)
private val Red = Color(0xFFFF5C39)
private val Green = Color(0xFF2ED47A)

// Holo stickers
private val Lilac = Color(0xFFC3B1FF)
private val Mint = Color(0xFFB6F2D7)
private val Sky = Color(0xFF9AD8FF)
/**
 * The list order is the gradient stop order of holo, from the start to the end of the sweep.
 */
private val HoloColors = listOf(Yellow, Sky, Mint, Pink, Lilac)
val lilac get() = Lilac
val mint get() = Mint
val sky get() = Sky
val holoColors: List<Color> get() = HoloColors
/**
 * Builds a new Brush on every read, so keep it out of tight draw loops if allocation matters.
 */
val holo: Brush get() = Brush.linearGradient(holoColors)

/**
 * Reads ThemeState.dark, which is Compose state, so any composable that reads a palette getter
 * recomposes when the theme flips.
 */
private fun pick(light: Long, dark: Long) = Color(if (ThemeState.dark) dark else light)

/** Outlines, hard shadows, letterpress text — inverts with the theme. */
val ink get() = pick(0xFF0B0B0B, 0xFFF6F1E3)
/**
 * Paper and ink swap roles between modes, so ink text always sits on a contrasting background.
 */
val paper get() = pick(0xFFFFF4D6, 0xFF141414)
val cardC get() = pick(0xFFFFFFFF, 0xFF1F1F1F) // card / sheet
val surface2 get() = pick(0xFFFFFBEF, 0xFF262626) // quiet filled surface
val muted get() = pick(0xFF45413A, 0xFFC2BBA8) // muted text

// Neutral borders/outlines (mode-dependent)
val line get() = pick(0xFFF2DFA6, 0xFF2E2E2E)

val onAccent get() = OnAccent
val yellow get() = Yellow
val blue get() = Blue
val pink get() = Pink
val red get() = Red
val green get() = Green

// Semantic (mode-dependent)
val hi get() = pick(0xFF0E8F4E, 0xFF4BE39A) // confidence high
/**
 * Dark-mode variants are lighter so the semantic colors still stand out against the dark paper.
 */
val mid get() = pick(0xFF9A6200, 0xFFFFC94A) // confidence mid
val lo get() = pick(0xFFC9260B, 0xFFFF8466) // confidence low / error
/**
 * A getter rather than a copied value, so shadows keep following ink after a theme flip.
 */
val shadowC get() = ink // hard shadows use the ink color

// Soft state backgrounds (mode-dependent)
val hiBg get() = pick(0xFFB6F2D7, 0xFF134D33)
/**
 * The background tints pair with hi, mid and lo for text drawn on them, and darken in dark mode
 * for the same contrast reason.
 */
val midBg get() = pick(0xFFFFE38A, 0xFF4A3A0B)
val loBg get() = pick(0xFFFFC2B2, 0xFF4D1A10)

// Manual-product color (mode-dependent)
val manualC get() = pick(0xFF2F5EE8, 0xFF8EA8FF)

private const val LOW = 0.5

/**
 * Thresholds are inclusive: 0.8 maps to hi, 0.5 to mid and 0.49 to lo. NaN fails both comparisons
 * and falls through to lo.
 */
fun confidenceColor(c: Double): Color = when {
    c >= 0.8 -> hi
    c >= LOW -> mid
    else -> lo
}

// Display: heavy variable font pinned to weights 800/700.
@OptIn(ExperimentalTextApi::class)
val display = FontFamily(
    Font(R.font.bricolage, FontWeight.Black, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    Font(R.font.bricolage, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    Font(R.font.bricolage, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

// Body: grotesque for UI copy + labels, rendered at real weights.
@OptIn(ExperimentalTextApi::class)
val body = FontFamily(
    Font(R.font.spacegrotesk, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.spacegrotesk, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.spacegrotesk, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.spacegrotesk, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.spacegrotesk, FontWeight.Black, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

// The big editorial title; rebuilt on each read so the ink color follows the theme.
val titleStyle get() = TextStyle(
    fontFamily = display,
    fontWeight = FontWeight.ExtraBold,
    fontSize = 40.sp,
    lineHeight = 42.sp,
    letterSpacing = (-0.5).sp,
    color = ink,
)

// Role mapping: display family -> display/headline styles and titleLarge,
// body family -> remaining titles/body/labels.
private val base = Typography()
/**
 * Built once, which is fine because it holds no colors. Any color added here would freeze at the
 * mode active on first access.
 */
private val AppTypography =
    Typography(
        displayLarge = base.displayLarge.copy(fontFamily = display, fontWeight = FontWeight.Black),
        displayMedium = base.displayMedium.copy(fontFamily = display, fontWeight = FontWeight.Black),
        displaySmall = base.displaySmall.copy(fontFamily = display, fontWeight = FontWeight.Black),
        headlineLarge = base.headlineLarge.copy(fontFamily = display, fontWeight = FontWeight.Black),
        headlineMedium = base.headlineMedium.copy(fontFamily = display, fontWeight = FontWeight.Black),
        headlineSmall = base.headlineSmall.copy(fontFamily = display, fontWeight = FontWeight.Bold),
        titleLarge = base.titleLarge.copy(fontFamily = display, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontFamily = body, fontWeight = FontWeight.Bold),
        titleSmall = base.titleSmall.copy(fontFamily = body, fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontFamily = body),
        bodyMedium = base.bodyMedium.copy(fontFamily = body),
        bodySmall = base.bodySmall.copy(fontFamily = body),
        labelLarge = base.labelLarge.copy(fontFamily = body, fontWeight = FontWeight.Bold),
        labelMedium = base.labelMedium.copy(fontFamily = body, fontWeight = FontWeight.SemiBold),
        labelSmall = base.labelSmall.copy(fontFamily = body, fontWeight = FontWeight.SemiBold),
    )

@Composable
fun FridgookTheme(content: @Composable () -> Unit) {
    // Reading ThemeState.dark here makes the whole theme recompose on a flip. Both branches pass
    // the same roles, and only the defaults for unset roles differ between the dark and light base
    // schemes.
    val colorScheme = if (ThemeState.dark) {
        darkColorScheme(
            primary = ink, onPrimary = paper,
            secondary = yellow, onSecondary = onAccent,
            background = paper, onBackground = ink,
            surface = paper, onSurface = ink,
            surfaceVariant = cardC, onSurfaceVariant = muted,
            error = lo,
            outline = ink, outlineVariant = ink,
            surfaceContainerLow = cardC, surfaceContainer = cardC, surfaceContainerHigh = cardC, surfaceContainerHighest = cardC,
        )
    } else {
        // Keep the role list identical to the dark branch, or a role would fall back to a
        // different default in only one mode.
        lightColorScheme(
            primary = ink, onPrimary = paper,
            secondary = yellow, onSecondary = onAccent,
            background = paper, onBackground = ink,
            surface = paper, onSurface = ink,
            surfaceVariant = cardC, onSurfaceVariant = muted,
            error = lo,
            outline = ink, outlineVariant = ink,
            surfaceContainerLow = cardC, surfaceContainer = cardC, surfaceContainerHigh = cardC, surfaceContainerHighest = cardC,
        )
    }

    // The custom typography replaces Material's defaults for every text role, and the color scheme
    // is rebuilt from the current palette each time this recomposes.
    MaterialTheme(colorScheme = colorScheme, typography = AppTypography) {
        // Default content color so chunky outlines read as ink.
        CompositionLocalProvider(LocalContentColor provides ink, content)
    }
}
