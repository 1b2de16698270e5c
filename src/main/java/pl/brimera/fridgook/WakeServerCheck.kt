package pl.brimera.fridgook

/**
 * Whether the server answers the health check; delegates to [Api.health].
 */
internal suspend fun serverHealthy(): Boolean = Api.health()
