/*
 * Loads the recipe image asynchronously with Coil into a full-width box 200 dp tall, cropped to
 * fill it.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import pl.brimera.fridgook.Recipe

@Composable
fun RecipeImage(recipe: Recipe) {
    // Padding comes before brutal in the chain, so the 4 dp bottom and end space lies outside what
    // brutal applies. The null contentDescription marks the image as decorative.
    AsyncImage(
        model = recipe.image,
        contentDescription = null,
        modifier = Modifier
            .padding(bottom = 4.dp, end = 4.dp)
            .fillMaxWidth()
            .height(200.dp)
            .brutal(mint, RLg),
        contentScale = ContentScale.Crop,
    )
}
