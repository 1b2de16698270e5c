package pl.brimera.fridgook.ui

class ProductsItemsContentType(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Maps a list index to the content type of the item at that index; an out-of-range index
     * throws.
     */
    override fun invoke(p1: Int): Any {
        return this.contentType(items[p1])
    }
}
