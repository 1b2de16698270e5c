package pl.brimera.fridgook

/**
 * One candidate ingredient, either detected or entered manually (manual=true).
 */
data class Product(
    val name: String,
    val nameEn: String?,
    val category: String?,
    val location: String?,
    val quantity: Double?,
    val unit: String?,
    val brand: String?,
    val evidence: String?,
    val confidence: Double,
    val notes: String?,
    val box: Box?,
    val manual: Boolean = false,
    val resolvedFrom: String? = null,
    /** Index of the photo this product belongs to. */
    val photo: Int = 0,
)
