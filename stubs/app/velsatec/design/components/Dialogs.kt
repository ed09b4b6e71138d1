// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// the dialog and the bottom sheet, on Material 3.
package app.velsatec.design.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import app.velsatec.design.theme.VelsaTec

/**
 * A dialog with a [title], [content], a confirm button and an optional dismiss button.
 *
 * Callers name the confirm action [onConfirm] or [confirm], its label [confirmText] or
 * [confirmLabel], and the dismiss label [dismissText], [dismiss] or [dismissLabel]. A tap outside
 * or back calls [onDismissRequest], else [onDismiss]; the dismiss button calls [onDismissAction],
 * else [onDismiss]; a confirm button without an action only closes the dialog. [enabled] applies
 * to the confirm button.
 */
@Composable
fun HtDialog(
    title: String,
    onDismiss: () -> Unit,
    onDismissRequest: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null,
    confirm: (() -> Unit)? = null,
    confirmText: String? = null,
    confirmLabel: String? = null,
    dismissText: String? = null,
    dismiss: String? = null,
    dismissLabel: String? = null,
    onDismissAction: (() -> Unit)? = null,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    val c = VelsaTec.colors
    val close = onDismissRequest ?: onDismiss
    val dismissButton = dismissText ?: dismiss ?: dismissLabel
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            HtButton(
                (confirmText ?: confirmLabel).orEmpty(),
                onConfirm ?: confirm ?: close,
                enabled = enabled,
                style = HtButtonStyle.Text,
            )
        },
        dismissButton = dismissButton?.let {
            { HtButton(it, onDismissAction ?: onDismiss, style = HtButtonStyle.Text) }
        },
        icon = icon,
        title = { Text(title, style = VelsaTec.type.headlineSmall) },
        text = content,
        containerColor = c.surfaceRaised,
        iconContentColor = c.onSurfaceMuted,
        titleContentColor = c.onSurface,
        textContentColor = c.onSurface,
    )
}

/**
 * A modal sheet from the bottom edge; a swipe down, a tap on the scrim or back calls
 * [onDismissRequest] (or [onDismiss], the other name callers use).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HtBottomSheet(
    onDismissRequest: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = { (onDismissRequest ?: onDismiss)?.invoke() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = VelsaTec.colors.surfaceRaised,
        contentColor = VelsaTec.colors.onSurface,
        content = content,
    )
}
