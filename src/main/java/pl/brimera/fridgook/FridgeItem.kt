/*
 * Immutable record of one fridge item; dates are strings, and only status and source are required
 * text.
 */
package pl.brimera.fridgook

data class FridgeItem(
    val id: Long, val name: String, val nameEn: String?, val category: String?,
    val quantity: Double?, val unit: String?, val comment: String?, val openedOn: String?,
    val expiresOn: String?, val status: String, val source: String, val createdAt: String? = null
)
