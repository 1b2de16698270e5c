package pl.brimera.fridgook.ui

import pl.brimera.fridgook.FridgeItem

// Maps a list index to the content type of the item at that index.
class ItemContentTypeOf(
    private val contentType: (FridgeItem) -> Any?,
    private val items: List<FridgeItem>,
) : (Int) -> Any? {
    /**
     * Like ItemKeyOf, index must lie within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
