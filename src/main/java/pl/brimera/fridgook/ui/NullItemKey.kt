package pl.brimera.fridgook.ui

// Default content type for lazy list items: none.
class NullItemKey : Function1<Any?, Any?> {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
