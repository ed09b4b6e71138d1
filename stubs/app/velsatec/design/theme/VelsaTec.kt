// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// the theme composable and the values that the screens read through `VelsaTec`.
package app.velsatec.design.theme

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.velsatec.design.tokens.HtAccent
import app.velsatec.design.tokens.HtAccents
import app.velsatec.design.tokens.HtColors
import app.velsatec.design.tokens.htDarkColors
import app.velsatec.design.tokens.htLightColors

/** The text styles, from the small-caps [overline] up to [displayLarge]. */
data class HtType(
    val overline: TextStyle,
    val labelSmall: TextStyle,
    val labelMedium: TextStyle,
    val labelLarge: TextStyle,
    val bodySmall: TextStyle,
    val bodyMedium: TextStyle,
    val bodyLarge: TextStyle,
    val titleMedium: TextStyle,
    val titleLarge: TextStyle,
    val headlineSmall: TextStyle,
    val headlineMedium: TextStyle,
    val displaySmall: TextStyle,
    val displayLarge: TextStyle,
)

private val material = Typography()

private val htType = HtType(
    overline = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
    labelSmall = material.labelSmall,
    labelMedium = material.labelMedium,
    labelLarge = material.labelLarge,
    bodySmall = material.bodySmall,
    bodyMedium = material.bodyMedium,
    bodyLarge = material.bodyLarge,
    titleMedium = material.titleMedium,
    titleLarge = material.titleLarge,
    headlineSmall = material.headlineSmall,
    headlineMedium = material.headlineMedium,
    displaySmall = material.displaySmall,
    displayLarge = material.displayLarge,
)

private val LocalHtColors = staticCompositionLocalOf { htLightColors }
private val LocalHtAccent = staticCompositionLocalOf { HtAccents.entroLight }
private val LocalHtType = staticCompositionLocalOf { htType }
private val LocalReducedMotion = staticCompositionLocalOf { false }

/** What the theme provides, read inside [VelsaTec]'s content. */
object VelsaTec {
    val colors: HtColors
        @Composable @ReadOnlyComposable get() = LocalHtColors.current
    val accent: HtAccent
        @Composable @ReadOnlyComposable get() = LocalHtAccent.current
    val type: HtType
        @Composable @ReadOnlyComposable get() = LocalHtType.current

    /** True when the system's animator duration scale is off. */
    val reducedMotion: Boolean
        @Composable @ReadOnlyComposable get() = LocalReducedMotion.current
}

/**
 * The app theme: the light or dark palette and accent as [darkTheme] says, applied at once when
 * it changes, with Material's colour scheme and type set to match.
 */
@Composable
fun VelsaTec(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colors = if (darkTheme) htDarkColors else htLightColors
    val accent = if (darkTheme) HtAccents.entroDark else HtAccents.entroLight
    val resolver = LocalContext.current.contentResolver
    val reduced = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    val scheme = (if (darkTheme) darkColorScheme() else lightColorScheme()).copy(
        primary = accent.accent,
        onPrimary = accent.onAccent,
        secondaryContainer = accent.accentSoft,
        onSecondaryContainer = accent.onAccentSoft,
        background = colors.background,
        onBackground = colors.onSurface,
        surface = colors.background,
        onSurface = colors.onSurface,
        onSurfaceVariant = colors.onSurfaceMuted,
        surfaceContainerLow = colors.surfaceRaised,
        surfaceContainerHigh = colors.surfaceRaised,
        surfaceContainerHighest = colors.surfaceSunken,
        outline = colors.borderStrong,
        error = colors.error,
    )
    CompositionLocalProvider(
        LocalHtColors provides colors,
        LocalHtAccent provides accent,
        LocalHtType provides htType,
        LocalReducedMotion provides reduced,
    ) {
        MaterialTheme(colorScheme = scheme, typography = material, content = content)
    }
}
