package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel

/** Clears all active filters on the view model. */
internal class ClearFiltersAction(private val model: AppViewModel) : () -> Unit {
    /**
     * Implements a plain function type so an instance can be passed straight where an onClick
     * lambda is expected.
     */
    override fun invoke() = model.clearFilters()
}
