/*
 * Holds a reusable composable lambda that draws a 12dp error-outline icon tinted with the theme's
 * error color, for callers that take an icon slot.
 */
package app.velsatec.entro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.velsatec.design.theme.VelsaTec

object DeadlineIcons {
    /**
     * contentDescription is null, so accessibility services treat the icon as decorative. internal
     * limits the lambda to this module.
     */
    internal val errorIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = VelsaTec.colors.error
            )
    }
}
