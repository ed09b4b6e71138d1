// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// motifs drawn as plain solid shapes, the category tile, and the press and shadow modifiers.
package app.velsatec.design.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace

/** A category's motif; here each is drawn as a plain circle or rounded square. */
enum class HtMotif { Bars, Bloom, Dots, Orbit, Steps, Stripes, Sun, Waves }

/** A stable hue for a name: equal names get equal hues. */
fun htHueFor(name: String): HtHue = HtHue.entries[Math.floorMod(name.hashCode(), HtHue.entries.size)]

/** A stable motif for a name: equal names get equal motifs. */
fun htMotifFor(name: String): HtMotif = HtMotif.entries[Math.floorMod(name.hashCode() / 7, HtMotif.entries.size)]

/**
 * Draws [motif] into [scope]: a disc in [wash] and, centred on it, a smaller solid shape in [mid]
 * (a circle or a rounded square, by motif).
 */
fun drawHtMotif(scope: DrawScope, motif: HtMotif, wash: Color, mid: Color) = with(scope) {
    val r = size.minDimension / 2f
    drawCircle(wash, r * 0.9f, center)
    if (motif.ordinal % 2 == 0) {
        drawCircle(mid, r * 0.45f, center)
    } else {
        drawRoundRect(mid, Offset(center.x - r * 0.4f, center.y - r * 0.4f), Size(r * 0.8f, r * 0.8f), CornerRadius(r * 0.15f))
    }
}

/** The motif on its hue's wash, filling [modifier]'s bounds. */
@Composable
fun HtMotifArt(motif: HtMotif, hue: HtHue, modifier: Modifier) {
    val wash = if (VelsaTec.colors.isDark) hue.darkTint else hue.tint
    Canvas(modifier.background(wash)) { drawHtMotif(this, motif, hue.mid, hue.deep) }
}

/** A name's motif art as a rounded square of [size]. */
@Composable
fun HtArtworkPlaceholder(name: String, size: Dp) {
    HtMotifArt(htMotifFor(name), htHueFor(name), Modifier.size(size).clip(RoundedCornerShape(HtRadius.md)))
}

/** A tappable tile in [hue]'s wash: the motif, the [title] and a line under it ([subtitle] or [summary]). */
@Composable
fun HtCategoryTile(
    title: String,
    hue: HtHue,
    motif: HtMotif,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    summary: String? = null,
) {
    val c = VelsaTec.colors
    Column(
        modifier
            .clip(RoundedCornerShape(HtRadius.md))
            .background(if (c.isDark) hue.darkTint else hue.tint)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(HtSpace.md),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        HtMotifArt(motif, hue, Modifier.size(28.dp).clip(RoundedCornerShape(HtRadius.sm)))
        Column {
            Text(title, color = c.onSurface, style = VelsaTec.type.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            (subtitle ?: summary)?.let {
                Text(it, color = c.onSurfaceMuted, style = VelsaTec.type.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Shrinks the element slightly while [interactionSource] is pressed, unless motion is reduced. */
fun Modifier.htPressScale(interactionSource: InteractionSource): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale = if (pressed && !VelsaTec.reducedMotion) 0.96f else 1f
    graphicsLayer { scaleX = scale; scaleY = scale }
}

/** A drop shadow of [elevation] in [shape], drawn outside the element. */
fun Modifier.htShadow(elevation: Dp, shape: Shape): Modifier = shadow(elevation, shape, clip = false)
