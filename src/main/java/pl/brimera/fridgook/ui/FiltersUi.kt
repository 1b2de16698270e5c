package pl.brimera.fridgook.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.brimera.fridgook.AppViewModel
import pl.brimera.fridgook.Facet
import pl.brimera.fridgook.FacetKeys
import pl.brimera.fridgook.FilterOpt
import pl.brimera.fridgook.LocalStrings
import pl.brimera.fridgook.Strings

/**
 * Filtry przepisów: przycisk „Filtruj” z liczbą aktywnych filtrów i czyszczeniem, po rozwinięciu
 * grupy opcji z licznikami; gdy filtry nie zostawiają nic — komunikat z czyszczeniem.
 */
@Composable
fun Filters(vm: AppViewModel) {
    val s = LocalStrings.current
    // Gdy nic nie pasuje, czyszczenie oferuje karta poniżej zamiast przycisku w nagłówku.
    val none = vm.filteredRecipes.isEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrutalButton(
                text = if (vm.filtersActive) "${s.filter} (${vm.activeFilterCount})" else s.filter,
                onClick = { vm.filtersOpen = !vm.filtersOpen },
                bg = if (vm.filtersActive) yellow else cardC,
                compact = true,
            )
            if (vm.filtersActive && !none) {
                val label = remember(s) { ClearFiltersLabel(s) }
                TextButton(onClick = remember(vm) { ClearFiltersAction(vm) }) { with(label) { invoke() } }
            }
        }
        if (vm.filtersOpen) {
            for (f in vm.facets) {
                if (f.opts.isNotEmpty()) FacetOptions(vm, f, s)
            }
        }
        if (none) {
            BrutalCard(Modifier.fillMaxWidth(), color = surface2) {
                Text(s.noMatchingRecipes, fontWeight = FontWeight.Bold, color = ink)
                val label = remember(s) { ClearFiltersTextItem(s) }
                TextButton(onClick = remember(vm) { ClearFiltersFunction(vm) }) { with(label) { Content() } }
            }
        }
    }
}

/** Jedna grupa filtrów; grupy zwinięte rozwijają się po dotknięciu nagłówka. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FacetOptions(vm: AppViewModel, f: Facet, s: Strings) {
    var open by remember(f.key) { mutableStateOf(!f.dynamic) }
    val title = facetTitle(f.key, s)
    SectionLabel(
        if (f.dynamic) "$title ${if (open) "▴" else "▾"}" else title,
        if (f.dynamic) Modifier.clickable { open = !open } else Modifier,
    )
    if (!open) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (opt in f.opts) {
            val selected = vm.isSelected(f, opt)
            val n = vm.optionCount(f, opt)
            BrutalChip(
                "${optionLabel(vm, f, opt, s)}  $n",
                filled = selected,
                enabled = selected || n > 0,
                onClick = { vm.toggleFilter(f, opt) },
            )
        }
    }
}

private fun facetTitle(key: String, s: Strings): String = when (key) {
    FacetKeys.TYPE -> s.facetType
    FacetKeys.DIET -> s.facetDiet
    FacetKeys.TIME -> s.facetTime
    FacetKeys.MISSING -> s.facetMissing
    FacetKeys.CUISINE -> s.facetCuisine
    else -> s.facetExtra
}

private fun optionLabel(vm: AppViewModel, f: Facet, opt: FilterOpt, s: Strings): String = when (f.key) {
    FacetKeys.TYPE -> s.dish(opt.v)
    FacetKeys.DIET -> s.diets[opt.v] ?: opt.v
    FacetKeys.TIME -> when (opt.v) {
        "15" -> s.time15
        "30" -> s.time30
        else -> s.time60
    }
    FacetKeys.MISSING -> when (opt.v) {
        "0" -> s.missing0
        "1-2" -> s.missing12
        else -> s.missing3
    }
    FacetKeys.CUISINE -> vm.cuisineName(opt.v)
    else -> when (opt.v) {
        "healthy" -> s.extraHealthy
        "cheap" -> s.extraCheap
        else -> s.extraPopular
    }
}
