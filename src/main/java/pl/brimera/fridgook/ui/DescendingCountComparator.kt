package pl.brimera.fridgook.ui

/** Compares count entries by descending value, so the largest group sorts first. */
class DescendingCountComparator : Comparator<Map.Entry<String, Int>> {
    /**
     * Arguments are swapped to sort descending; entries with equal counts compare as equal, so a
     * stable sort keeps their order.
     */
    override fun compare(
        a: Map.Entry<String, Int>,
        b: Map.Entry<String, Int>,
    ): Int = b.value.compareTo(a.value)
}
