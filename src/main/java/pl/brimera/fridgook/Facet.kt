package pl.brimera.fridgook

/** A recipe filter group: its key, behaviour flags and the options it offers. */
data class Facet(val key: String, val all: Boolean, val single: Boolean, val dynamic: Boolean, val opts: List<FilterOpt>)
