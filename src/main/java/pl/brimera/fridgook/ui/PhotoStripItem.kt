/*
 * Draws one thumbnail tile in a horizontal photo strip, showing a photo from the view model's
 * photo list. The tile shows a scaled-down image, a 1-based number badge and, unless a scan is
 * running, a red remove button. Selection state and removal both go through the view model by the
 * photo's index, so the index must stay valid against vm.photos while the tile is on screen.
 */
package pl.brimera.fridgook.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so an instance can be
 * called directly as lazy item content with the item's index.
 */
private class PhotoStripItem(
    private val items: List<Bitmap>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
            // Throws if i is outside items, so the caller must pass an index taken from this same
            // list.
            val bmp = items[i]
            // Thumbnail whose longer side is scaled to 160 px
            val img = remember(bmp) {
                // Example: a 4000×3000 photo gives s = 0.04 and a 160×120 thumbnail. For a 4000×10
                // strip the height would truncate to 0, so coerceAtLeast(1) keeps it at 1, because
                // createScaledBitmap rejects zero sizes.
                val s = 160f / maxOf(bmp.width, bmp.height)
                Bitmap.createScaledBitmap(
                    bmp,
                    (bmp.width * s).toInt().coerceAtLeast(1),
                    (bmp.height * s).toInt().coerceAtLeast(1), true
                ).asImageBitmap()
            }
            // The 54 dp image sits bottom-start in a 62 dp box, which leaves 8 dp at the top and
            // end for the remove badge to overhang.
            Box(Modifier.size(62.dp)) {
                // Selection is matched by index, so removing an earlier photo shifts which tile
                // looks selected.
                val isSel = i == vm.selectedPhoto
                // Keyed on vm and i, so the same lambda instance is reused across recompositions
                // unless the index or view model changes.
                val onPhotoClick = remember(vm, i) {
                    { vm.selectPhoto(i) }
                }
                Image(
                    img, null,
                    Modifier
                        .size(54.dp)
                        .align(Alignment.BottomStart)
                        .brutal(
                            bg = cardC, shape = RMd,
                            shadow = if (isSel) 0.dp else 2.dp,
                            borderColor = if (isSel) blue else ink
                        )
                        .clickable(onClick = onPhotoClick),
                    contentScale = ContentScale.Crop
                )
                // Overlaid on the image's bottom-start corner; the label adds 1 so the first photo
                // reads "1".
                Text(
                    "${i + 1}",
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(4.dp)
                        .clip(CircleShape)
                        .background(ink)
                        .padding(horizontal = 5.dp),
                    color = paper, fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
                // Removal is hidden while vm.scanning is true, so the list cannot change during a
                // scan.
                if (!vm.scanning) {
                    // The emptiness check runs after removePhoto, so removing the last photo also
                    // calls reset.
                    val onRemoveClick = remember(vm, i) {
                        { vm.removePhoto(i); if (vm.photos.isEmpty()) vm.reset() }
                    }
                    Box(
                        Modifier
                            .align(Alignment.TopEnd).size(24.dp)
                            .clip(CircleShape)
                            .background(red)
                            .border(2.dp, ink, CircleShape)
                            .clickable(onClick = onRemoveClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("×", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
    }
}

/** Miniatura zdjęcia w taśmie ekranu startowego: kafel [PhotoStripItem] dla zdjęcia nr [i]. */
@Composable
fun LazyItemScope.StackTile(photo: Bitmap, vm: AppViewModel, i: Int) = PhotoStripItem(vm.photos, vm)(this, i)
