package app.velsatec.entro.ui.components

/** Tone of a tinted full-width banner. */
enum class BannerTone { Warning, Info }
