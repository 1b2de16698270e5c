/*
 * Runs a suspending form action, turning API, I/O and other exceptions into formError, and clears
 * formBusy on success and on every failure.
 */
package pl.brimera.fridgook

import java.io.IOException

internal suspend fun AppViewModel.runForm(block: suspend () -> Unit) {
    try { block() } catch (e: ApiException) { formError = apiMessage(e) }
    catch (_: IOException) { formError = pay.accOffline } catch (_: Exception) { formError = s.errGeneric }
    finally { formBusy = false }
}
