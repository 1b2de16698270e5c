/*
 * Calls Api.forgotPassword with the view model's lang; the block body discards any result.
 */
package pl.brimera.fridgook

internal fun AppViewModel.sendForgotMail(email: String) { Api.forgotPassword(email, lang) }
