package pl.brimera.fridgook.ui

// Maps a list index to the key of the item at that position.
internal class ProductItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
