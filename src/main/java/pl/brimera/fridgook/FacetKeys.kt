/*
 * String keys of the six recipe filter groups as constants.
 */
package pl.brimera.fridgook

object FacetKeys {
    const val CUISINE = "cuisine"
    const val DIET = "diet"
    const val TYPE = "type"
    const val TIME = "time"
    const val MISSING = "missing"
    const val EXTRA = "extra"
}
