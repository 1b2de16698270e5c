/*
 * Saves an item through authed: adds it tagged as manual when id is null, otherwise updates it.
 */
package pl.brimera.fridgook

import org.json.JSONObject

internal fun AppViewModel.saveItemAuthed(id: Long?, body: JSONObject) = authed {
    if (id == null) Api.addItems(listOf(body.put("source", "manual"))) else Api.updateItem(id, body)
}
