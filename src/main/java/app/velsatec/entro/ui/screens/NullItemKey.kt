/*
 * Provides a key function that returns null for every item.
 */
package app.velsatec.entro.ui.screens

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
