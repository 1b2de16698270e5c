package pl.brimera.fridgook

// Access token plus an optional refresh token.
data class Session(val accessToken: String, val refreshToken: String?)
