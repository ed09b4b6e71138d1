/*
 * Theme choices, stored by constant name; renaming one resets saved themes.
 */
package app.velsatec.entro.data

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
