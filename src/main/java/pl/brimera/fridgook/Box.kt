/*
 * Rectangle given by its minimum and maximum y and x edges.
 */
package pl.brimera.fridgook

data class Box(val ymin: Int, val xmin: Int, val ymax: Int, val xmax: Int)
