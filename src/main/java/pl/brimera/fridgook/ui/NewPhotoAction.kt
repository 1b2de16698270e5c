/*
 * Wraps the view model's new-photo call as a no-argument function.
 */
package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel

internal class NewPhotoAction(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.newPhoto()
    }
}
