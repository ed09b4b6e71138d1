// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// buttons, icon buttons and chips on Material 3, coloured from the VelsaTec theme.
package app.velsatec.design.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSize
import app.velsatec.design.tokens.HtSpace

/** How much a button stands out: filled accent, soft accent, outlined, or text only. */
enum class HtButtonStyle { Primary, Tonal, Secondary, Text }

/**
 * A button with a [text] label and an optional leading icon ([icon] or [leadingIcon], the two
 * names callers use for it).
 */
@Composable
fun HtButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: HtButtonStyle = HtButtonStyle.Primary,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
) {
    val accent = VelsaTec.accent
    val strong = if (VelsaTec.colors.isDark) accent.accent else accent.accentStrong
    val colors = when (style) {
        HtButtonStyle.Primary -> ButtonDefaults.buttonColors(accent.accent, accent.onAccent)
        HtButtonStyle.Tonal -> ButtonDefaults.buttonColors(accent.accentSoft, accent.onAccentSoft)
        else -> ButtonDefaults.buttonColors(Color.Transparent, strong)
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        border = if (style == HtButtonStyle.Secondary) BorderStroke(1.dp, VelsaTec.colors.borderStrong) else null,
    ) {
        (icon ?: leadingIcon)?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(HtSize.iconSm))
            Spacer(Modifier.width(HtSpace.sm))
        }
        Text(text, style = VelsaTec.type.labelLarge)
    }
}

/** An icon-only button; [contentDescription] is what a screen reader says for it. */
@Composable
fun HtIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = VelsaTec.colors.onSurface,
) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription, tint = tint) }
}

/** A selectable chip: [selected] fills it with the soft accent. */
@Composable
fun HtChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
) {
    val accent = VelsaTec.accent
    val colors = VelsaTec.colors
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = VelsaTec.type.labelLarge) },
        modifier = modifier,
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, Modifier.size(HtSize.iconSm)) } },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = colors.onSurface,
            iconColor = colors.onSurfaceMuted,
            selectedContainerColor = accent.accentSoft,
            selectedLabelColor = accent.onAccentSoft,
            selectedLeadingIconColor = accent.onAccentSoft,
        ),
    )
}
