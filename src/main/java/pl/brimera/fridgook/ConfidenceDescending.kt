package pl.brimera.fridgook

// Most confident first.
private class ConfidenceDescending : Comparator<Product> {
    /**
     * Arguments are swapped, so higher confidence sorts first; null-safe via compareValues.
     */
    override fun compare(o1: Product, o2: Product): Int = compareValues(o2.confidence, o1.confidence)
}
