package pl.brimera.fridgook.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each composable lambda once at object level, so every composition reuses the same instance
 * instead of allocating a new one.
 */
object `ComposableSingletons$StartScreenKt` {
    /**
     * The cast restores the two-argument (Composer, changed) call shape that callers invoke
     * directly.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1 = composableLambdaInstance(
        key = 1885914980,
        tracked = false
    ) { composer: Composer, changed: Int -> SplashTitle(composer, changed) } as Function2<Composer, Int, Unit>

    /**
     * Keys must stay distinct from the other lambdas here.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_2 = composableLambdaInstance(
        key = -1653453203,
        tracked = false
    ) { composer: Composer, changed: Int -> SplashStatus(composer, changed) } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val lambda_3 = composableLambdaInstance(
        key = -563809646,
        tracked = false
    ) { composer: Composer, changed: Int -> SplashCard(composer, changed) } as Function2<Composer, Int, Unit>
}
