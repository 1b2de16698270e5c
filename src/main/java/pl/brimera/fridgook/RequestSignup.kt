/*
 * Passes email, password and the view model's lang to Api.signup, outside authed.
 */
package pl.brimera.fridgook

internal fun AppViewModel.requestSignup(email: String, password: String) = Api.signup(email, password, lang)
