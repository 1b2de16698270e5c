/*
 * Compares Product values by confidence in reverse order.
 */
package pl.brimera.fridgook

// Most confident first.
private class ConfidenceDescending : Comparator<Product> {
    /**
     * Swapping b and a puts 0.9 before 0.4.
     */
    override fun compare(a: Product, b: Product): Int = compareValues(b.confidence, a.confidence)
}
