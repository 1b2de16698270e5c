package pl.brimera.fridgook.ui

/**
 * Returns null for every item, so product items share one content type.
 */
internal object ProductItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
