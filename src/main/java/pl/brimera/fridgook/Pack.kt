/*
 * Pairs a goodies count with a price kept as text.
 */
package pl.brimera.fridgook

data class Pack(val goodies: Int, val price: String)
