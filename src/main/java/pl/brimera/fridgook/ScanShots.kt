package pl.brimera.fridgook

import android.graphics.Bitmap
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

// Scans several photos in parallel and merges them into one list.
// Failed photos are skipped; only if ALL fail do we error.
internal suspend fun CoroutineScope.scanShots(shots: List<Bitmap>, model: AppViewModel) {
    // Every failure, including one rethrown when all photos fail, ends in the shared handlers
    // below, and the finally always resets progress state.
    try {
        val outcomes = shots.mapIndexed { i, b ->
            async {
                try {
                    val jpg = withContext(Dispatchers.Default) { jpegScan(b) }
                    // Timing starts after JPEG encoding, so the recorded scan time covers only the
                    // server call.
                    model.shotStart[i] = System.currentTimeMillis()
                    val res = withContext(Dispatchers.IO) { model.authed { Api.scan(jpg) } }
                    res.usage?.let { model.applyUsage(it) }
                    model.rememberScanTime(System.currentTimeMillis() - model.shotStart[i])
                    model.shotDone[i] = true
                    // Each async catches its own exception, so one failing photo never cancels the
                    // others or the awaitAll.
                    Result.success(model.withPhoto(res, i)) // i = photo's index, even if some photos fail ahead of it
                } catch (e: Exception) { Result.failure(e) } finally { model.scanDone++ }
            }
        }.awaitAll()
        // Order of outcomes matches shots, so failure indexes below line up with photo positions.
        val results = outcomes.mapNotNull { it.getOrNull() }
        // With every photo failed, the first photo's error is reported; the fallback only applies
        // if that result somehow holds none.
        if (results.isEmpty()) throw (outcomes.first().exceptionOrNull() ?: IllegalStateException())
        model.serverReady = true // the server responded
        model.applyResult(model.mergeScans(results))
        // Indexes are shown one-based, e.g. failures at 0 and 2 read "1, 3".
        val failed = outcomes.withIndex().filter { it.value.isFailure }.map { it.index + 1 }
        if (failed.isNotEmpty()) model.warning = model.s.errSomePhotos + ": " + failed.joinToString(", ")
        model.localizeScan(); model.loadRecipes()
    } catch (e: ApiException) { e.usage?.let { model.applyUsage(it) }; model.error = model.apiMessage(e) }
    catch (e: SocketTimeoutException) { model.error = model.s.errTimeout }
    catch (e: IOException) { model.error = model.s.errNetwork }
    catch (e: Exception) { model.error = model.s.errGeneric + ": " + (e.message ?: e.javaClass.simpleName) }
    finally { model.progressJob?.cancel(); model.scanning = false; model.progress = 0f; model.progressNote = "" }
}
