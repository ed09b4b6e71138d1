// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// the light and dark palettes, the accents and the category hues.
package app.velsatec.design.tokens

import androidx.compose.ui.graphics.Color

/** The neutral palette of one mode; text colours contrast with the surfaces of the same mode. */
data class HtColors(
    val isDark: Boolean,
    val background: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,
    val onSurface: Color,
    val onSurfaceMuted: Color,
    val onSurfaceSubtle: Color,
    val borderStrong: Color,
    val error: Color,
    val success: Color,
    val warning: Color,
    val warningSoft: Color,
    val infoSoft: Color,
)

val htLightColors = HtColors(
    isDark = false,
    background = Color(0xFFFAF9F7),
    surfaceRaised = Color(0xFFFFFFFF),
    surfaceSunken = Color(0xFFEFEDE9),
    onSurface = Color(0xFF1C1B1A),
    onSurfaceMuted = Color(0xFF57534E),
    onSurfaceSubtle = Color(0xFF75716B),
    borderStrong = Color(0xFF8A8680),
    error = Color(0xFFB3261E),
    success = Color(0xFF2E7D32),
    warning = Color(0xFFA15C00),
    warningSoft = Color(0xFFFCE8C8),
    infoSoft = Color(0xFFDCE8F7),
)

val htDarkColors = HtColors(
    isDark = true,
    background = Color(0xFF141413),
    surfaceRaised = Color(0xFF22211F),
    surfaceSunken = Color(0xFF0C0C0B),
    onSurface = Color(0xFFEDEBE8),
    onSurfaceMuted = Color(0xFFB8B4AE),
    onSurfaceSubtle = Color(0xFF938F89),
    borderStrong = Color(0xFF938F89),
    error = Color(0xFFF2B8B5),
    success = Color(0xFF81C784),
    warning = Color(0xFFFFB74D),
    warningSoft = Color(0xFF4A3410),
    infoSoft = Color(0xFF1E3048),
)

/** An accent family: [onAccent] reads on [accent], [onAccentSoft] on [accentSoft]. */
data class HtAccent(
    val accent: Color,
    val accentStrong: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val onAccentSoft: Color,
)

object HtAccents {
    val entroLight = HtAccent(
        accent = Color(0xFF3558C8),
        accentStrong = Color(0xFF23409A),
        accentSoft = Color(0xFFDDE4FA),
        onAccent = Color(0xFFFFFFFF),
        onAccentSoft = Color(0xFF1A2D6B),
    )
    val entroDark = HtAccent(
        accent = Color(0xFF9DB2F5),
        accentStrong = Color(0xFFC3D0FA),
        accentSoft = Color(0xFF2A3766),
        onAccent = Color(0xFF0F1A40),
        onAccentSoft = Color(0xFFDDE4FA),
    )
}

/**
 * A category hue: [deep] and [mid] for marks and dots, [tint] and [darkTint] for the light and
 * dark washes behind content.
 */
enum class HtHue(val deep: Color, val mid: Color, val tint: Color, val darkTint: Color) {
    Apricot(Color(0xFFB35A1F), Color(0xFFF0A060), Color(0xFFFCEBDD), Color(0xFF3A2418)),
    Dusk(Color(0xFF3F4A8A), Color(0xFF8C97D9), Color(0xFFE6E8F7), Color(0xFF1E2238)),
    Forest(Color(0xFF2E6B3F), Color(0xFF6FBF84), Color(0xFFE1F2E5), Color(0xFF15301D)),
    Mustard(Color(0xFF8A6A00), Color(0xFFE0B93A), Color(0xFFFAF0D2), Color(0xFF332A0C)),
    Plum(Color(0xFF6E3A78), Color(0xFFC08ACB), Color(0xFFF3E6F5), Color(0xFF2E1A33)),
    Rose(Color(0xFFA3354F), Color(0xFFE8899D), Color(0xFFFBE5EA), Color(0xFF3A1820)),
    Sage(Color(0xFF4F6B5A), Color(0xFF9DB8A7), Color(0xFFE8F0EB), Color(0xFF1F2A24)),
    Teal(Color(0xFF1F6B6E), Color(0xFF5FBFC2), Color(0xFFDDF2F2), Color(0xFF13302F)),
}
