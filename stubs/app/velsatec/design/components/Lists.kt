// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// list items, settings sections and rows, section headers and dividers.
package app.velsatec.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSize
import app.velsatec.design.tokens.HtSpace

/** A tappable two-line row with a leading slot. */
@Composable
fun HtListItem(
    headline: String,
    supporting: String,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 64.dp)
            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HtSpace.md),
    ) {
        leading()
        Column(Modifier.weight(1f)) {
            Text(headline, color = VelsaTec.colors.onSurface, style = VelsaTec.type.bodyLarge)
            Text(supporting, color = VelsaTec.colors.onSurfaceMuted, style = VelsaTec.type.bodyMedium)
        }
    }
}

/** A titled group of rows on a raised card, with an optional [footer] under it. */
@Composable
fun HtSettingsSection(
    title: String,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = HtSpace.lg, vertical = HtSpace.sm)) {
        Text(
            title,
            Modifier.padding(start = HtSpace.xs, bottom = HtSpace.sm).semantics { heading() },
            VelsaTec.colors.onSurfaceMuted,
            style = VelsaTec.type.overline,
        )
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(HtRadius.md)).background(VelsaTec.colors.surfaceRaised),
            content = content,
        )
        footer?.let {
            Text(
                it,
                Modifier.padding(start = HtSpace.xs, top = HtSpace.sm),
                VelsaTec.colors.onSurfaceMuted,
                style = VelsaTec.type.bodySmall,
            )
        }
    }
}

/**
 * One settings row: a leading icon ([leadingIcon]) or slot ([leading]), the [title] with a line
 * under it ([description] or [subtitle], the two names callers use), a trailing [value], and at
 * the end [trailing] or, when it can be tapped, a chevron.
 */
@Composable
fun HtSettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    subtitle: String? = null,
    value: String? = null,
    leadingIcon: ImageVector? = null,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
    showChevron: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = VelsaTec.colors
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
                .defaultMinSize(minHeight = 56.dp)
                .padding(horizontal = HtSpace.lg, vertical = HtSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HtSpace.md),
        ) {
            if (leading != null) leading()
            else if (leadingIcon != null) Icon(leadingIcon, null, Modifier.size(HtSize.iconMd), tint = c.onSurfaceMuted)
            Column(Modifier.weight(1f)) {
                Text(title, color = c.onSurface, style = VelsaTec.type.bodyLarge)
                (description ?: subtitle)?.let { Text(it, color = c.onSurfaceMuted, style = VelsaTec.type.bodyMedium) }
            }
            value?.let { Text(it, color = c.onSurfaceMuted, style = VelsaTec.type.bodyMedium) }
            if (trailing != null) trailing()
            else if (onClick != null && showChevron) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = c.onSurfaceSubtle)
            }
        }
        if (showDivider) HtDivider(startIndent = HtSpace.lg)
    }
}

/** The same row with a plain icon passed as [leading], as the detail screen calls it. */
@Composable
fun HtSettingsRow(
    title: String,
    leading: ImageVector,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
) = HtSettingsRow(title, subtitle = subtitle, leadingIcon = leading, onClick = onClick, showDivider = showDivider)

/**
 * A list section's heading, with a count at the end ([count] or [meta], the two names callers
 * use).
 */
@Composable
fun HtSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    count: String? = null,
    meta: String? = null,
    topPadding: Dp = HtSpace.lg,
) {
    Row(
        modifier.fillMaxWidth().padding(start = HtSpace.gutter, end = HtSpace.gutter, top = topPadding, bottom = HtSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            VelsaTec.colors.onSurface,
            style = VelsaTec.type.titleMedium,
        )
        (count ?: meta)?.let { Text(it, color = VelsaTec.colors.onSurfaceMuted, style = VelsaTec.type.labelMedium) }
    }
}

/** A hairline; its start is indented by whichever of the three names callers use. */
@Composable
fun HtDivider(startIndent: Dp = 0.dp, inset: Dp = 0.dp, startInset: Dp = 0.dp) {
    HorizontalDivider(
        Modifier.padding(start = startIndent + inset + startInset),
        thickness = 1.dp,
        color = VelsaTec.colors.borderStrong.copy(alpha = 0.3f),
    )
}
