package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product

/**
 * Removes the manually added product p when invoked.
 */
internal class RemoveManualAction(private val vm: AppViewModel, private val p: Product) : Function0<Unit> {
    override fun invoke() {
        vm.removeManual(p)
    }
}
