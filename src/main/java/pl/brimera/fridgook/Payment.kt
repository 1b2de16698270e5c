/*
 * One payment history entry, filled by Parse.payments in server order.
 */
package pl.brimera.fridgook

data class Payment(
    val id: Long,
    val kind: String,
    val status: String,
    val credits: Int,
    val amount: String,
    val createdAt: String?,
    val receiptUrl: String?,
    val testMode: Boolean,
)
