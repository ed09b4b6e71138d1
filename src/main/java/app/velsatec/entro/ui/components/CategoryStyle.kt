/*
 * Holds one category's hue, motif, icon and label string resource id, as built by categoryStyle.
 */
package app.velsatec.entro.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import app.velsatec.design.components.HtMotif
import app.velsatec.design.tokens.HtHue

data class CategoryStyle(val hue: HtHue, val motif: HtMotif, val icon: ImageVector, val label: Int)
