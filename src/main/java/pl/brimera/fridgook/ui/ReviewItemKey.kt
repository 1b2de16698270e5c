package pl.brimera.fridgook.ui

import pl.brimera.fridgook.ReviewItem

// Maps a lazy list index to the key of the review item at that position.
class ReviewItemKey(
    private val key: Function1<ReviewItem, Any?>,
    private val items: List<ReviewItem>
) : Function1<Int, Any?> {
    /**
     * The index must be within items; a stale list throws IndexOutOfBounds.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
