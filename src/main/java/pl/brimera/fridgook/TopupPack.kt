/*
 * Pack with an id, goodies count, price as text, a badge and an integer bonus percentage.
 */
package pl.brimera.fridgook

data class TopupPack(val id: String, val goodies: Int, val price: String, val badge: String, val bonusPct: Int)
