package pl.brimera.fridgook.ui

import pl.brimera.fridgook.FridgeItem

// Maps a list index to the key of the item at that index.
class ItemKeyOf(private val key: (FridgeItem) -> Any, private val items: List<FridgeItem>) :
    (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; callers must pass indices
     * within the list's current size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
