package pl.brimera.fridgook

data class Ing(
    val id: Long?,
    val name: String,
    val original: String?,
    /** Translated name, null when none was stored. */
    val nameTr: String? = null,
)
