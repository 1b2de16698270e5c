/*
 * Content-type function giving every item the same null type.
 */
package pl.brimera.fridgook.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
