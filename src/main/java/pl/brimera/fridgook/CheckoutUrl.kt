/*
 * Asks Api for a checkout through authed, passing the view model's lang.
 */
package pl.brimera.fridgook

internal fun AppViewModel.checkoutUrl(kind: String, pack: String?) = authed { Api.checkout(kind, lang, pack) }
