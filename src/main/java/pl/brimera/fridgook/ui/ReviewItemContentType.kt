/*
 * Turns an index into the content type of the review item at that position.
 */
package pl.brimera.fridgook.ui

internal class ReviewItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
