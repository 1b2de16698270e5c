/*
 * Adapts saving the current scan to the fridge into a plain callback.
 */
package pl.brimera.fridgook.ui

import pl.brimera.fridgook.AppViewModel

private class SaveScanFunction(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        this.model.saveScanToFridge()
    }
}
