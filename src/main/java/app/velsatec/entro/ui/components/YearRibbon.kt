/*
 * Renders a horizontally scrolling strip of month columns. Each column has a rounded well that
 * holds up to five category dots stacked from the bottom, plus a "+n" count for the rest.
 * YearRibbon owns the scroll state and scrolls again whenever the selected month changes. It
 * passes each month its dots, its selected and current flags, and a year label to RibbonColumn,
 * which tints the well for selection and outlines the current month. Dot draws one circle.
 * Selection leaves only through onSelect, so the caller must pass the chosen month back in as
 * selected.
 */
package app.velsatec.entro.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtMotion
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSize
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.ui.Format

import java.time.YearMonth

/**
 * Caps the dots drawn per month; with seven dots, five are drawn and "+2" is shown.
 */
private const val MaxDots = 5

/**
 * Horizontal month overview. The selected and current months are always
 * two *different* states — soft selected band and current-period outline.
 */
@Composable
fun YearRibbon(
    months: List<YearMonth>,
    dots: Map<YearMonth, List<RibbonDot>>,
    selected: YearMonth,
    current: YearMonth,
    onSelect: (YearMonth) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = rememberLazyListState()

    // Keep the selected month in view, with up to two months before it.
    LaunchedEffect(selected) {
        // indexOf gives -1 when selected is absent from months, and then no scroll happens. For
        // example, index 5 scrolls to item 3 and index 1 clamps to item 0. The effect is keyed on
        // selected alone, so a new months list with the same selection does not scroll.
        val idx = months.indexOf(selected)
        if (idx >= 0) state.animateScrollToItem(maxOf(idx - 2, 0))
    }

    LazyRow(
        modifier = modifier.fillMaxWidth(),
        state = state,
        contentPadding = PaddingValues(horizontal = HtSpace.lg),
        horizontalArrangement = Arrangement.spacedBy(HtSpace.xs),
    ) {
        // Keys are the months' string forms, so months must not contain duplicates, which LazyRow
        // rejects as clashing keys.
        itemsIndexed(
            months,
            key = { _, m -> m.toString() }
        ) { _, month ->
            RibbonColumn(
                month = month,
                dots = dots[month].orEmpty(),
                selected = month == selected,
                current = month == current,
                yearLabel = if (month.monthValue == 1) month.year.toString() else null,
                modifier = Modifier.clickable { onSelect(month) },
            )
        }
    }
}

@Composable
private fun RibbonColumn(
    month: YearMonth,
    dots: List<RibbonDot>,
    selected: Boolean,
    current: Boolean,
    yearLabel: String?,
    modifier: Modifier,
) {
    val colors = VelsaTec.colors
    val accent = VelsaTec.accent
    val res = LocalResources.current
    val reduced = VelsaTec.reducedMotion
    // A duration of 0 under reduced motion makes the well switch colour at once; otherwise it
    // fades over 160 ms.
    val well by animateColorAsState(
        if (selected) accent.accentSoft else colors.surfaceSunken,
        tween(if (reduced) 0 else 160, easing = HtMotion.StandardEasing),
        label = "well",
    )
    val shape = RoundedCornerShape(HtRadius.full)

    Column(
        modifier = modifier
            .width(HtSize.touchTarget),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is always laid out, even when empty, at a fixed height, so every well starts
        // at the same vertical position whether or not it shows a year.
        Text(
            text = yearLabel ?: "",
            color = colors.onSurfaceSubtle,
            style = VelsaTec.type.labelSmall,
            maxLines = 1,
            modifier = Modifier.height(HtSpace.lg),
        )
        Box(
            modifier = Modifier
                .width(HtSpace.x3l + HtSpace.xs)
                .height(112.dp)
                .clip(shape)
                .background(well)
                .then(
                    if (current) Modifier.border(
                        1.5.dp,
                        if (colors.isDark) accent.accent else accent.accentStrong,
                        shape
                    ) else Modifier
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier.padding(bottom = HtSpace.md),
                verticalArrangement = Arrangement.spacedBy(HtSpace.xs),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Zero or negative when five or fewer dots exist, in which case no count label is
                // shown.
                val extra = dots.size - MaxDots
                if (extra > 0) {
                    Text(
                        text = "+$extra",
                        color = colors.onSurfaceMuted,
                        style = VelsaTec.type.labelSmall,
                    )
                }
                // The first five are kept, then reversed, so with bottom alignment the list's
                // first dot sits lowest and the "+n" label sits above the top one.
                dots.take(MaxDots).reversed().forEach { dot ->
                    Dot(dot)
                }
            }
        }
        Spacer(Modifier.height(HtSpace.xs))
        Text(
            text = Format.monthShort(month, res),
            color = if (current) {
                if (colors.isDark) accent.accent else accent.accentStrong
            } else if (selected) {
                colors.onSurface
            } else {
                colors.onSurfaceMuted
            },
            maxLines = 1,
            style = if (current || selected) {
                VelsaTec.type.labelMedium.copy(fontWeight = FontWeight.Bold)
            } else {
                VelsaTec.type.labelMedium
            },
        )
    }
}

@Composable
private fun Dot(dot: RibbonDot) {
    val colors = VelsaTec.colors
    // Padding follows the border, so the fill is inset within the ring: 2 dp inside a 2 dp error
    // border when overdue, and a 1 dp inset otherwise, keeping both kinds of dot the same outer
    // size.
    Box(
        modifier = Modifier
            .size(HtSpace.md)
            .then(
                if (dot.overdue) Modifier.border(2.dp, colors.error, CircleShape) else Modifier
            )
            .padding(if (dot.overdue) 2.dp else 1.dp)
            .clip(CircleShape)
            .background(categoryDot(dot.category)),
    )
}
