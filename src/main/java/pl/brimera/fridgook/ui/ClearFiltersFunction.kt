/*
 * Adapts vm.clearFilters into a plain () -> Unit callback.
 */
package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel

class ClearFiltersFunction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.clearFilters()
    }
}
