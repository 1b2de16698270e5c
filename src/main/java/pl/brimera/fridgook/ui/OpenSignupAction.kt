/*
 * Wraps AppViewModel.openSignup as a no-argument function object that can be passed around.
 */
package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel

class OpenSignupAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openSignup()
    }
}
