/*
 * Maps each Category to a fixed CategoryStyle and draws two compact marks from it. categoryStyle
 * is a plain lookup that can run outside composition. categoryDot is composable because it reads
 * the theme's dark flag. CategoryMark fills a clipped square with the category's motif art, and
 * CategoryDot fills a rounded box with the mode-dependent dot color.
 */
package app.velsatec.entro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.velsatec.design.components.HtMotif
import app.velsatec.design.components.HtMotifArt
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtRadius
import app.velsatec.entro.R
import app.velsatec.entro.templates.Category

/** One hue, motif, icon and label per category, shared by the category mark and the category dot. */
fun categoryStyle(c: Category): CategoryStyle = when (c) {
    // The when has no else branch, so as an expression it must name every category. label is a
    // string resource id that the caller resolves.
    Category.VEHICLES -> CategoryStyle(HtHue.Dusk, HtMotif.Stripes, Icons.Rounded.DirectionsCar, R.string.cat_vehicles)
    Category.DOCUMENTS -> CategoryStyle(HtHue.Forest, HtMotif.Bars, Icons.Rounded.Badge, R.string.cat_documents)
    Category.HOME -> CategoryStyle(HtHue.Apricot, HtMotif.Steps, Icons.Rounded.Home, R.string.cat_home)
    Category.HEALTH -> CategoryStyle(HtHue.Rose, HtMotif.Bloom, Icons.Rounded.MedicalServices, R.string.cat_health)
    Category.SUBSCRIPTIONS -> CategoryStyle(HtHue.Plum, HtMotif.Orbit, Icons.Rounded.Autorenew, R.string.cat_subscriptions)
    Category.BILLS -> CategoryStyle(HtHue.Mustard, HtMotif.Dots, Icons.AutoMirrored.Rounded.ReceiptLong, R.string.cat_bills)
    Category.WARRANTIES -> CategoryStyle(HtHue.Teal, HtMotif.Waves, Icons.Rounded.VerifiedUser, R.string.cat_warranties)
    Category.OTHER -> CategoryStyle(HtHue.Sage, HtMotif.Sun, Icons.Rounded.Bookmark, R.string.cat_other)
}

/** The category's hue for a small solid surface in the current mode — dot, swatch. */
@Composable
fun categoryDot(c: Category): Color =
    categoryStyle(c).hue.let { if (VelsaTec.colors.isDark) it.mid else it.deep.copy(alpha = 0.9f) }

/**
 * Only the style's motif and hue are drawn here. The corner radius switches at 56.dp: the default
 * 40.dp gets HtRadius.sm, and 56.dp or larger gets HtRadius.md.
 */
@Composable
fun CategoryMark(category: Category, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    val style = categoryStyle(category)
    // Clipping is applied before the art so the motif stays inside the rounded corners. The art
    // fills the whole box, so the alignment does not change where it sits.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(if (size >= 56.dp) HtRadius.md else HtRadius.sm)),
        contentAlignment = Alignment.TopStart,
    ) { HtMotifArt(motif = style.motif, hue = style.hue, modifier = Modifier.fillMaxSize()) }
}

@Composable
fun CategoryDot(category: Category, modifier: Modifier = Modifier, size: Dp = 8.dp) {
    // clip comes before background, so the color is painted only inside the HtRadius.full shape.
    // In dark mode the color is the hue's mid tone, otherwise its deep tone at 0.9 alpha.
    Box(modifier = modifier.size(size).clip(RoundedCornerShape(HtRadius.full)).background(categoryDot(category)))
}
