/*
 * Sends scanned name pairs to Api.checkItems, wrapped in the view model's authed call.
 */
package pl.brimera.fridgook

import org.json.JSONObject

fun AppViewModel.matchScan(check: List<JSONObject>) = authed { Api.checkItems(check) }
