package pl.brimera.fridgook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Ing
import pl.brimera.fridgook.LocalStrings
import pl.brimera.fridgook.Recipe
import pl.brimera.fridgook.Strings

/**
 * Zakładka przepisów: tytuł, składniki do wyszukiwania (dotknięcie pomija), stany
 * ładowania / błędu / braku przepisów, filtry i karty przepisów.
 */
@Composable
fun RecipesTab(vm: AppViewModel) {
    val s = LocalStrings.current
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 18.dp, 16.dp, 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { RecipesTitle(s) }
        if (vm.ingredientNames.isNotEmpty()) {
            item { with(RecipesHeaderItem(s, vm)) { Content() } }
        }
        // Po zmianie składników lista jest nieaktualna — przycisk odświeżenia.
        if (vm.recipesDirty && !vm.recipesLoading) {
            item { with(RefreshRecipesItem(s, vm)) { Content() } }
        }
        when {
            vm.recipesLoading -> item { with(SearchingRecipesItem(s)) { Content() } }
            vm.recipesError != null -> item { with(RecipesErrorItem(vm, s)) { Content() } }
            vm.recipes.isEmpty() -> item {
                EmptyState("🍳", s.tabRecipes, s.errNoRecipes) {
                    BrutalButton(text = s.refreshRecipes, onClick = vm::loadRecipes)
                }
            }
            else -> {
                item { with(FiltersItem(vm)) { Content() } }
                items(vm.filteredRecipes) { recipe ->
                    RecipeCard(vm, recipe, s)
                }
            }
        }
    }
}

/** Karta przepisu: zdjęcie, tytuł, dopasowanie, czas, co masz i co dokupić. Dotknięcie otwiera przepis. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RecipeCard(vm: AppViewModel, recipe: Recipe, s: Strings) {
    val label = { ing: Ing -> ing.nameTr ?: vm.ingredientLabel(ing.name) }
    BrutalCard(
        Modifier
            .fillMaxWidth()
            .pressable(onClick = { vm.openRecipe = recipe }),
    ) {
        if (recipe.image != null) RecipeImage(recipe)
        Text(
            recipe.shownTitle,
            style = titleStyle.copy(fontSize = 18.sp, lineHeight = 22.sp, letterSpacing = 0.sp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Badge("${(recipe.match * 100).toInt()}% ${s.ofIngredientsYouHave}", hiBg)
            recipe.readyInMinutes?.let { Badge("⏱ $it ${s.minutes}", surface2) }
        }
        if (recipe.used.isNotEmpty()) {
            Text(
                "${s.youHave} ${recipe.used.joinToString(", ") { label(it) }}",
                color = hi, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        if (recipe.missed.isNotEmpty()) {
            Text(
                "${s.toBuy} ${recipe.missed.joinToString(", ") { label(it) }}",
                color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
    }
}

