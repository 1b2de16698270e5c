/*
 * Pairs an integer photo and a text label with a box that may be null.
 */
package pl.brimera.fridgook

data class Lightbox(val photo: Int, val box: Box?, val label: String)
