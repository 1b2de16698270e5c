package pl.brimera.fridgook

import android.net.Uri

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddPhotosAction(
    private val uris: List<Uri>,
    private val room: Int,
    private val model: AppViewModel,
) {
    suspend fun execute() {
        var failed = false
        // At most room photos are loaded; any URIs past that are dropped without being read.
        for (uri in uris.take(room)) {
            try {
                // Decoding runs on the IO dispatcher; a failed photo is skipped and the loop
                // continues with the next one. Cancellation ends the loop.
                val bmp = withContext(Dispatchers.IO) { LoadPhotoBitmap(model, uri).execute() }
                model.photos += bmp
                // Each success selects the newest photo, so the last loaded one ends up selected.
                model.selectedPhoto = model.photos.lastIndex
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed = true
            }
        }
        if (failed) model.error = model.s.errPhoto
        // This error is set after the photo error, so with both it comes second.
        if (uris.size > room) model.error = model.s.maxPhotos
        model.updatePalette()
    }
}
