package pl.brimera.fridgook

// Item in the review queue: either an uncertain recognized Product or an unrecognized Unknown.
// The label falls back from the product name to the best guess, then to the description.
data class ReviewItem(val no: Int, val unsure: Product?, val unknown: Unknown?) {
    /**
     * Yields an empty string, never null, when neither side is set or every fallback is null.
     */
    val label: String get() = unsure?.name ?: unknown?.bestGuess ?: unknown?.description ?: ""
    val box: Box? get() = unsure?.box ?: unknown?.box
    /**
     * Zero when neither side supplies a photo, matching the Unknown default.
     */
    val photo: Int get() = unsure?.photo ?: unknown?.photo ?: 0
    val location: String? get() = unsure?.location ?: unknown?.location
}
