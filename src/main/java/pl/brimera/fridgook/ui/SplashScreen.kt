/*
 * Shows a timed splash screen: a dotted background, four decorative circles, an animated logo,
 * title and tilted badge, and a progress bar with an optional waiting message. One LaunchedEffect
 * drives five Animatable values from 0 to 1, with staggered delays. Each element reads its value
 * inside a graphicsLayer block, so the element's scale, rotation, alpha or offset follows that
 * value. The linear bar value also sets the moment the finish callback fires. A tap anywhere calls
 * the same guarded callback earlier, so onFinished runs only once.
 */
package pl.brimera.fridgook.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.brimera.fridgook.LocalPay
import pl.brimera.fridgook.LocalStrings

/**
 * Sets the total splash length: the bar animates for SPLASH_MS - 250 = 2750 ms, and a 250 ms pause
 * follows before finish.
 */
private const val SPLASH_MS = 3000

private val SplashInk = Color(0xFF0B0B0B)
private val SplashDot = Color(0xFFE9B800)

@Composable
fun SplashScreen(serverReady: Boolean?, onFinished: () -> Unit) {
    val strings = LocalStrings.current
    val pay = LocalPay.current

    val logoP = remember { Animatable(0f) }
    val titleP = remember { Animatable(0f) }
    val tagP = remember { Animatable(0f) }
    val deskP = remember { Animatable(0f) }
    val loadP = remember { Animatable(0f) }

    // onFinished runs only once, whether triggered by a tap or by the timer
    var finished by remember { mutableStateOf(false) }
    val finish = remember(onFinished) { { if (!finished) { finished = true; onFinished() } } }

    // Keyed on Unit, so the sequence runs once while the screen stays composed. The four child
    // launches run concurrently. Only the loadP animation suspends this body, so the finish timing
    // depends on the bar alone.
    LaunchedEffect(Unit) {
        // A damping ratio below 1 makes the spring overshoot past 1 before settling. That is why
        // the alpha values read from these Animatables are clamped.
        launch { logoP.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 320f)) }
        launch { delay(260); titleP.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
        launch { delay(520); tagP.animateTo(1f, spring(dampingRatio = 0.50f, stiffness = 400f)) }
        launch { delay(700); deskP.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f)) }

        loadP.animateTo(1f, tween(SPLASH_MS - 250, easing = LinearEasing))

        delay(250)
        finish()
    }

    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(yellow)
            .clickable(interactionSource = interaction, indication = null, onClick = finish),
    ) {
        // Draws a dot grid with centres every 22 dp, starting half a step in. For example, a 360
        // dp wide screen gets columns at 11, 33, …, 341 dp, which is 16 columns.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val step = 22.dp.toPx()
            val r = 1.8f.dp.toPx()
            var x = step / 2
            while (x < size.width) {
                var y = step / 2
                while (y < size.height) {
                    drawCircle(color = SplashDot, radius = r, center = Offset(x, y))
                    y += step
                }
                x += step
            }
        }

        // All four stickers read the same deskP, so they pop in together. Their offsets are
        // measured from the screen centre.
        Sticker(Modifier.align(Alignment.Center).offset((-118).dp, (-150).dp), pink, 46.dp, deskP.value, -12f)
        Sticker(Modifier.align(Alignment.Center).offset(122.dp, (-120).dp), mint, 34.dp, deskP.value, 10f)
        Sticker(Modifier.align(Alignment.Center).offset((-134).dp, 46.dp), lilac, 30.dp, deskP.value, 8f)
        Sticker(Modifier.align(Alignment.Center).offset(130.dp, 72.dp), sky, 40.dp, deskP.value, -6f)

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.graphicsLayer {
                    val p = logoP.value
                    // Scale grows from 0.2 to 1 while rotation unwinds from -30° to 0. Alpha
                    // reaches full at p = 0.5. An overshoot to p = 1.1 briefly gives a scale of
                    // 1.08.
                    val s = 0.2f + 0.8f * p
                    scaleX = s
                    scaleY = s
                    rotationZ = (1f - p) * -30f
                    alpha = (p * 2f).coerceIn(0f, 1f)
                },
            ) {
                FridgookLogo(sizeDp = 132)
            }

            Spacer(Modifier.height(18.dp))
            Text(
                text = "Fridgook",
                style = titleStyle.copy(color = SplashInk, fontSize = 54.sp, lineHeight = 58.sp),
                modifier = Modifier.graphicsLayer {
                    alpha = titleP.value.coerceIn(0f, 1f)
                    // The title slides up from 60 px below its place; graphicsLayer translation is
                    // in pixels, not dp.
                    translationY = (1f - titleP.value) * 60f
                },
            )
            Spacer(Modifier.height(14.dp))
            Box(
                modifier = Modifier.graphicsLayer {
                    val p = tagP.value
                    alpha = p.coerceIn(0f, 1f)
                    // The badge grows from 60% to full size and stays tilted at -3° throughout.
                    val s = 0.6f + 0.4f * p
                    scaleX = s
                    scaleY = s
                    rotationZ = -3f
                },
            ) {
                // This dark copy is drawn first, so it lies underneath. It is shifted 4 dp to act
                // as a hard drop shadow behind the white badge.
                Box(
                    Modifier
                        .matchParentSize()
                        .offset(4.dp, 4.dp)
                        .background(SplashInk, RMd),
                )
                Box(
                    Modifier
                        .background(Color.White, RMd)
                        .border(Bw, SplashInk, RMd)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(
                        pay.shareRecipesTitle.uppercase(),
                        style = titleStyle.copy(
                            color = SplashInk, fontSize = 17.sp, letterSpacing = 0.sp, lineHeight = 20.sp,
                        ),
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 48.dp, end = 48.dp, bottom = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With linear easing, 0.55 is reached about 1.5 s in (0.55 × 2750 ms). The message
            // therefore appears only if the server is still not ready by then.
            if (serverReady != true && loadP.value > 0.55f) {
                Text(strings.waitingServer, color = SplashInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
            }
            Box(modifier = Modifier.fillMaxWidth().height(24.dp)) {
                Box(Modifier.matchParentSize().offset(3.dp, 3.dp).background(SplashInk, CircleShape))
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Color.White, CircleShape)
                        .border(Bw, SplashInk, CircleShape)
                        .padding(5.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(loadP.value.coerceIn(0.06f, 1f))
                            .background(SplashInk, CircleShape),
                    )
                }
            }
        }
    }
}

/**
 * Draws a filled, outlined circle whose scale, alpha and rotation all follow p. The tilt grows
 * from 0 to rot as p goes from 0 to 1, and only alpha is clamped. A spring overshoot above 1
 * therefore briefly enlarges the circle past its size. Because graphicsLayer comes before
 * background and border, the fill and outline are scaled with it.
 */
@Composable
private fun Sticker(
    modifier: Modifier,
    color: Color,
    size: androidx.compose.ui.unit.Dp,
    p: Float,
    rot: Float,
) {
    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                scaleX = p
                scaleY = p
                rotationZ = rot * p
                alpha = p.coerceIn(0f, 1f)
            }
            .background(color, CircleShape)
            .border(Bw, SplashInk, CircleShape),
    )
}
