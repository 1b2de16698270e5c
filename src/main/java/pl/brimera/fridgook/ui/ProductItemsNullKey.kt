package pl.brimera.fridgook.ui

/**
 * Returns null for every item, so product items have no explicit key.
 */
internal object ProductItemsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
