/*
 * Holds one product and view model as a no-argument callback that calls vm.removeManual when
 * invoked.
 */
package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Product

internal class RemoveManualAction(
    private val vm: AppViewModel,
    private val product: Product
) : Function0<Unit> {
    override fun invoke() {
        vm.removeManual(product)
    }
}
