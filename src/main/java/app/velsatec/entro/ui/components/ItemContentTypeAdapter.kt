package app.velsatec.entro.ui.components

/** Maps a row index to the content type of the item at that index. */
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
