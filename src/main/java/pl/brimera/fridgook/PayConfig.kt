/*
 * Payment settings built by Parse.payConfig; defaults equal its fallbacks.
 */
package pl.brimera.fridgook

data class PayConfig(
    val enabled: Boolean = false,
    val activation: Pack? = null,
    val topup: Pack? = null,
    val topups: List<TopupPack> = emptyList(),
    val photoCost: Int = 5,
    val freePhotos: Int = 10,
)
