/*
 * Decodes the photo at uri into a Bitmap through ImageUtil, using the model's Application context.
 */
package pl.brimera.fridgook

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

internal class LoadPhotoBitmap(private val model: AppViewModel, private val uri: Uri) {
    suspend fun execute(): Bitmap = ImageUtil.load(model.getApplication<Application>(), uri)
}
