// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// the screens' top bar.
package app.velsatec.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace

/** Large shows the title big under the bar until the content scrolls; Compact keeps it in the bar. */
enum class HtTopBarStyle { Large, Compact }

/**
 * The top bar: an optional back button, the title (with [eyebrow] and [subtitle]) and [actions].
 * Callers name the scrolled state [scrolled], [collapsed], [elevated] or [titleProgress], and the
 * back button [onBack]/[backLabel], [onNav]/[navDescription] or
 * [onNavigationClick]/[navigationContentDescription]; each pair means the same.
 */
@Composable
fun HtTopBar(
    title: String,
    style: HtTopBarStyle = HtTopBarStyle.Large,
    eyebrow: String? = null,
    subtitle: String? = null,
    scrolled: Boolean = false,
    collapsed: Boolean = false,
    elevated: Boolean = false,
    titleProgress: Boolean = false,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    onNav: (() -> Unit)? = null,
    navDescription: String? = null,
    onNavigationClick: (() -> Unit)? = null,
    navigationContentDescription: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = VelsaTec.colors
    val raised = scrolled || collapsed || elevated || titleProgress
    val large = style == HtTopBarStyle.Large && !raised
    val nav = onBack ?: onNav ?: onNavigationClick
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (raised) c.surfaceRaised else c.background)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = HtSpace.xs),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            if (nav != null) {
                HtIconButton(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    backLabel ?: navDescription ?: navigationContentDescription.orEmpty(),
                    nav,
                )
            }
            Column(Modifier.weight(1f).padding(horizontal = if (nav == null) HtSpace.md else HtSpace.xs)) {
                if (!large) {
                    Text(title, Modifier.semantics { heading() }, c.onSurface, style = VelsaTec.type.titleLarge, maxLines = 1)
                    subtitle?.let { Text(it, color = c.onSurfaceMuted, style = VelsaTec.type.bodySmall, maxLines = 1) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
        if (large) {
            Column(Modifier.padding(start = HtSpace.gutter - HtSpace.xs, end = HtSpace.gutter, bottom = HtSpace.sm)) {
                eyebrow?.let { Text(it, color = c.onSurfaceMuted, style = VelsaTec.type.overline) }
                Text(title, Modifier.semantics { heading() }, c.onSurface, style = VelsaTec.type.headlineMedium)
                subtitle?.let { Text(it, color = c.onSurfaceMuted, style = VelsaTec.type.bodyMedium) }
            }
        }
    }
}
