/*
 * Shows the scan results title in upper case as a lazy list item, using titleStyle at 30sp with a
 * 32sp line height.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import java.util.Locale
import pl.brimera.fridgook.PayStrings

internal class ScanResultsTitle(private val pay: PayStrings) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            pay.scanResultsTitle.uppercase(Locale.ROOT),
            style = titleStyle.copy(fontSize = 30.sp, lineHeight = 32.sp)
        )
    }
}
