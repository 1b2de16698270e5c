package pl.brimera.fridgook

/** Tlumaczenie tekstow na zadany jezyk. */
internal class LocalizeRecipesAction(
    private val texts: List<String>,
    private val code: String,
) {
    /**
     * Called directly on Api, without authed, using the given language code.
     */
    suspend fun execute(): List<String> = Api.translate(texts, code)
}
