package pl.brimera.fridgook

/** Usage counters and credits of the current device or account, as Parse.usage reads them. */
data class Usage(
    val enabled: Boolean,
    val mode: String,
    val credits: Int,
    val isAdmin: Boolean,
    val photoCost: Int,
    val recipesCost: Int,
    val photosLeft: Int,
    val photosLimit: Int,
    val recipesLeft: Int,
    val recipesLimit: Int,
)
