/*
 * Pairs two counts from a save: entries added and entries updated.
 */
package pl.brimera.fridgook

data class SaveResult(val added: Int, val updated: Int)
