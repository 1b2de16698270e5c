/*
 * Renders the recipe's share text, followed by an image credit line when the recipe has both an
 * image and credit data. The whole text opens the credit's link when one exists.
 */
package pl.brimera.fridgook.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.Recipe
import pl.brimera.fridgook.LocalPay

@Composable
fun OwnRecipeText(recipe: Recipe, uri: UriHandler) {
    val pay = LocalPay.current
    val credit = recipe.imageCredit
    // The credit line needs both an image and a credit. Author and source are joined with " / ",
    // and a null one is dropped, so author A with no source gives " <placeholder>: A, <license>.".
    // If both are null or blank, an em dash is shown instead.
    val creditText =
        if (recipe.image != null && credit != null) {
            " ${pay.imgPlaceholder}: " + listOfNotNull(
                credit.author,
                credit.source,
            ).joinToString(" / ").ifBlank { "—" } + ", ${credit.license}."
        } else {
            ""
        }
    // The source URL is preferred over the license URL. With no credit, or with neither URL, the
    // text is not clickable.
    val creditUrl = credit?.sourceUrl ?: credit?.licenseUrl
    Text(
        pay.shareRecipesText + creditText,
        modifier =
            Modifier
                .padding(top = 14.dp)
                .then(
                    if (creditUrl != null) {
                        // runCatching discards any failure from openUri, so a link that cannot be
                        // opened is ignored.
                        Modifier.clickable { runCatching { uri.openUri(creditUrl) } }
                    } else {
                        Modifier
                    },
                ),
        color = muted,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
