package pl.brimera.fridgook

/** Account state. */
data class Profile(
    val id: String,
    val email: String,
    val credits: Int,
    val isAdmin: Boolean,
    val status: String = "active",
)
