package pl.brimera.fridgook

/** Lista platnosci, pobierana przez authed. */
internal class LoadPaymentsListAction(private val model: AppViewModel) {
    /**
     * The list comes back as returned by Api.payments, with no reordering.
     */
    suspend fun execute(): List<Payment> = model.authed { Api.payments() }
}
