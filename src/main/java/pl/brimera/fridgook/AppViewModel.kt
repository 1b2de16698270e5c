package pl.brimera.fridgook

/**
 * Confidence threshold below which a detected item counts as uncertain.
 */
const val LOW_CONFIDENCE = 0.5

/** Hard ceiling on photos per scan. */
const val MAX_PHOTOS = 6
