/*
 * Item with a required description; location, best guess and box may be null, and photo defaults
 * to 0.
 */
package pl.brimera.fridgook

data class Unknown(val description: String, val location: String?, val bestGuess: String?,
                   val box: Box?, val photo: Int = 0)
