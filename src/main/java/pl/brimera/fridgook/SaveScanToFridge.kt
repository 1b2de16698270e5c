/*
 * Saves scanned items after asking the server for matches. With no matches it saves at once;
 * otherwise it holds the list and key and opens the duplicate sheet. Failures set saveMessage, and
 * saveBusy is cleared on every exit.
 */
package pl.brimera.fridgook

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AppViewModel.saveScanToFridge(list: List<JSONObject>, key: String) {
    try {
        // Ask the server for existing items matching the scanned names first.
        val check = list.map {
            JSONObject().put("name", it.get("name")).put("name_en", it.get("name_en"))
        }
        // The blocking server check runs on the IO dispatcher.
        val matches = withContext(Dispatchers.IO) { matchScan(check) }
        if (matches.isEmpty()) {
            doSave(list, key)
        } else {
            pendingSave = list
            pendingNames.clear(); pendingNames.addAll(list.map { it.optString("name") })
            dupSame.clear()
            // Each match's index points at a position in list, so a match with index 2 flags the
            // third scanned item.
            matches.forEach { dupSame[it.index] = true }
            dupMatches = matches; pendingKey = key; sheet = "dup"
        }
    } catch (e: ApiException) { saveMessage = apiMessage(e) }
    catch (_: Exception) { saveMessage = s.errNetwork }
    finally { saveBusy = false }
}
