/*
 * A key function that ignores its item and always returns null.
 */
package pl.brimera.fridgook.ui

internal object ReviewItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
