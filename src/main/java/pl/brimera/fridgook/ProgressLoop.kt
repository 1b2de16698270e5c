/*
 * Runs until the scope is cancelled, recomputing every 200 ms: each finished photo counts 1, a
 * running one an eased fraction of its elapsed time over eta. The bar only moves forward and stays
 * at most 0.97; stage text and remaining-time note come from the same per-photo state.
 */
package pl.brimera.fridgook

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/** Updates the scan progress, stage text and progress note every 200 ms while the scope is active. */
internal suspend fun CoroutineScope.progressLoop(
    total: Int, vm: AppViewModel, eta: Float, started: Long, waking: Boolean
) {
    while (isActive) {
        val now = System.currentTimeMillis()
        var sumFrac = 0f; var maxElapsed = 0f; var maxRemain = 0f; var any = false
        for (k in 0 until total) {
            if (vm.shotDone[k]) { sumFrac += 1f; any = true; continue }
            if (vm.shotStart[k] != 0L) {
                val el = (now - vm.shotStart[k]).toFloat()
                if (el > maxElapsed) maxElapsed = el
                // At elapsed equal to eta the fraction is 1 − e^−1.9, about 0.85.
                sumFrac += min(0.97f, 1f - exp(-1.9f * el / eta))
                val rem = eta - el; if (rem > maxRemain) maxRemain = rem
                any = true
            }
        }
        // Before any photo starts, the base grows to 0.05 over the first 300 ms; afterwards it is
        // 0.06 plus 0.91 times the average fraction.
        val base = if (any) 0.06f else min(0.05f, (now - started) / 6000f)
        vm.progress = max(vm.progress, min(0.97f, base + (0.91f * sumFrac) / total.coerceAtLeast(1)))
        val doneN = vm.shotDone.count { it }
        vm.stage = when {
            !any -> if (waking) vm.pay.capLoadingSub2 else vm.pay.capLoadingSub1
            // Once the slowest photo exceeds 2.5 × eta + 10 s, the long-wait text is shown.
            maxElapsed > eta * 2.5f + 10000f -> vm.pay.capLoadingRemLong
            total > 1 -> vm.pay.capLoadingSubMulti.fill("done" to (doneN + 1).coerceAtMost(total), "total" to total)
            else -> vm.pay.capLoadingSub3
        }
        vm.progressNote = when {
            !any -> ""
            maxRemain > 1500f -> vm.pay.capLoadingRemHint.fill("n" to ceil(maxRemain / 1000f).toInt())
            else -> vm.pay.capLoadingRemSoon
        }
        delay(200)
    }
}
