package pl.brimera.fridgook

/** A filter option: its value and the predicate a recipe has to pass. */
data class FilterOpt(val v: String, val test: (Recipe) -> Boolean)
