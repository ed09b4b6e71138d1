// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// cards, badges, placeholders, the loading indicator, the empty state and the text field.
package app.velsatec.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

/** A card's surface. */
enum class HtCardStyle { Sunken }

/** A tappable card; [onClickLabel] is what a screen reader says the tap does. */
@Composable
fun HtCard(
    style: HtCardStyle,
    onClick: () -> Unit,
    onClickLabel: String,
    contentPadding: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val fill = when (style) {
        HtCardStyle.Sunken -> VelsaTec.colors.surfaceSunken
    }
    Box(
        modifier
            .clip(RoundedCornerShape(HtRadius.xl))
            .background(fill)
            .clickable(onClickLabel = onClickLabel, role = Role.Button, onClick = onClick)
            .padding(contentPadding),
    ) { content() }
}

/** A badge's colours. */
enum class HtBadgeTone { Accent, Error }

/** A small pill with [text] and an optional leading [icon], coloured by [tone]. */
@Composable
fun HtBadge(
    text: String,
    modifier: Modifier = Modifier,
    tone: HtBadgeTone,
    icon: (@Composable () -> Unit)? = null,
) {
    val (fill, ink) = when (tone) {
        HtBadgeTone.Accent -> VelsaTec.accent.accentSoft to VelsaTec.accent.onAccentSoft
        HtBadgeTone.Error -> VelsaTec.colors.error to VelsaTec.colors.background
    }
    Row(
        modifier
            .clip(RoundedCornerShape(HtRadius.full))
            .background(fill)
            .padding(horizontal = HtSpace.sm, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HtSpace.xs),
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) { icon?.invoke() }
        Text(text, color = ink, style = VelsaTec.type.labelSmall, maxLines = 1)
    }
}

/** A placeholder block shown while content loads. */
@Composable
fun HtSkeleton(modifier: Modifier, shape: Shape = RoundedCornerShape(HtRadius.sm)) {
    Box(modifier.clip(shape).background(VelsaTec.colors.surfaceSunken))
}

/** An indeterminate spinner, announced as [contentDescription]. */
@Composable
fun HtLoadingIndicator(contentDescription: String) {
    CircularProgressIndicator(
        Modifier.semantics { this.contentDescription = contentDescription },
        color = VelsaTec.accent.accent,
    )
}

/**
 * The empty state: a picture (passed as [art], [illustration] or [icon], the names callers use),
 * a [title], a [body] and, when both are given, an action button.
 */
@Composable
fun HtEmptyState(
    title: String,
    body: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    art: (@Composable () -> Unit)? = null,
    illustration: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
) {
    val c = VelsaTec.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = HtSpace.gutter, vertical = HtSpace.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HtSpace.md),
    ) {
        CompositionLocalProvider(LocalContentColor provides c.onSurfaceMuted) { (art ?: illustration ?: icon)?.invoke() }
        Text(title, Modifier.semantics { heading() }, c.onSurface, style = VelsaTec.type.headlineSmall, textAlign = TextAlign.Center)
        Text(body, color = c.onSurfaceMuted, style = VelsaTec.type.bodyMedium, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) HtButton(actionLabel, onAction, style = HtButtonStyle.Tonal)
    }
}

/** A single-line outlined text field with a floating [label] and a [placeholder]. */
@Composable
fun HtTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val accent = VelsaTec.accent
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = VelsaTec.type.bodyLarge,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        shape = RoundedCornerShape(HtRadius.md),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = accent.accent,
            cursorColor = accent.accent,
            focusedTextColor = VelsaTec.colors.onSurface,
            unfocusedTextColor = VelsaTec.colors.onSurface,
        ),
    )
}
