package app.velsatec.entro.ui.components

/** Default item key: returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key each row by position.
     */
    override fun invoke(item: Any?): Any? = null
}
