/*
 * Full-width blue button that opens src. Its label uses the recipe's source name, or the generic
 * original-recipe text when that name is null.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import pl.brimera.fridgook.Recipe
import pl.brimera.fridgook.Strings

@Composable
fun SourceButton(
    strings: Strings,
    recipe: Recipe,
    uri: UriHandler,
    src: String,
) {
    // runCatching silently discards any failure from openUri.
    BrutalButton(
        "${strings.source}: ${recipe.sourceName ?: strings.originalRecipe} ↗",
        onClick = { runCatching { uri.openUri(src) } },
        modifier = Modifier.fillMaxWidth(),
        bg = blue,
    )
}
