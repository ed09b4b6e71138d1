// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// the spacing, radius, size, elevation and motion tokens that the screens read.
package app.velsatec.design.tokens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.ui.unit.dp

/** Spacing steps; [gutter] is the screen's side margin. */
object HtSpace {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val x3l = 40.dp
    val x4l = 48.dp
    val gutter = 20.dp
}

/** Corner radii; [full] rounds any box into a pill or a circle. */
object HtRadius {
    val sm = 8.dp
    val md = 12.dp
    val xl = 28.dp
    val full = 1000.dp
}

/** Icon sizes and the minimum touch target. */
object HtSize {
    val iconSm = 18.dp
    val iconMd = 24.dp
    val touchTarget = 48.dp
}

/** Shadow depths. */
object HtElevation {
    val level2 = 3.dp
}

/** Easing curves for the app's transitions. */
object HtMotion {
    val StandardEasing: Easing = FastOutSlowInEasing
    val decelerateEasing: Easing = LinearOutSlowInEasing
    val softEasing: Easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)
}

/** Sizes for spot illustrations. */
object HtIllustrationSize {
    val Large = 160.dp
}
