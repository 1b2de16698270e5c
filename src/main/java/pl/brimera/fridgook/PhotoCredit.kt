package pl.brimera.fridgook

/** Attribution and licence for a photo. */
data class PhotoCredit(
    val author: String?,
    val license: String,
    val licenseUrl: String?,
    val source: String?,
    val sourceUrl: String?,
)
