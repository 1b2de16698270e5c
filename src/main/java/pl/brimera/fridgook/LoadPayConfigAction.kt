package pl.brimera.fridgook

/** Konfiguracja platnosci, pobierana bez authed. */
internal class LoadPayConfigAction {
    /**
     * Called directly on Api, not wrapped in authed like most actions.
     */
    suspend fun execute(): PayConfig = Api.payConfig()
}
