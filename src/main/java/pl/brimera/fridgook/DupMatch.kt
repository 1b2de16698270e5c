/*
 * Links a pending save entry index to an existing fridge item.
 */
package pl.brimera.fridgook

data class DupMatch(val index: Int, val item: FridgeItem)
