package pl.brimera.fridgook.ui

import pl.brimera.fridgook.ReviewItem

// Review rows carry no content type.
object ReviewItemNullContentType : Function1<ReviewItem, Nothing?> {
    /**
     * Every row returns null, so all review rows share one content type.
     */
    override fun invoke(item: ReviewItem): Nothing? = null
}
