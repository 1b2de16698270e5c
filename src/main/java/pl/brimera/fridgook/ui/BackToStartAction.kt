/*
 * Wraps the view model's back-to-start call as a no-argument function.
 */
package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel

internal class BackToStartAction(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.backToStart()
    }
}
