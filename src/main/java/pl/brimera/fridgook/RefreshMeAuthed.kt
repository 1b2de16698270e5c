/*
 * Fetches the current profile and usage from Api.me through authed.
 */
package pl.brimera.fridgook

fun AppViewModel.refreshMeAuthed(): Pair<Profile?, Usage?> = authed { Api.me() }
