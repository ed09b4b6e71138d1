package app.velsatec.entro.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velsatec.design.components.HtBadge
import app.velsatec.design.components.HtBadgeTone
import app.velsatec.design.components.drawHtMotif
import app.velsatec.design.components.htPressScale
import app.velsatec.design.components.htShadow
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtElevation
import app.velsatec.design.tokens.HtMotion
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSize
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.domain.Urgencies
import app.velsatec.entro.domain.Urgency
import app.velsatec.entro.templates.Category
import app.velsatec.entro.ui.Format

import java.time.LocalDate

/** Due-date badge: an overdue count, the grace end, or a relative phrase. */
@Composable
fun DueBadge(d: Deadline, today: LocalDate, modifier: Modifier = Modifier) {
    // All date phrasing here is locale-aware and pluralised (Format / plurals),
    // so each locale gets correct grammar and word order.
    val res = LocalResources.current
    val daysLeft = Urgencies.daysLeft(d.dueDate, today)
    when (Urgencies.of(d, today)) {
        // The count is passed twice: once to pick the plural form, once as the format argument.
        // The clamp keeps the badge from ever reading 0 or a negative count. Example: graceEnd
        // three days ago gives daysLeft -3, shown as 3 days.
        Urgency.OVERDUE ->
            // Overdue means past the grace window: count the days since
            // d.graceEnd, which is -Urgencies.daysLeft(graceEnd), at least 1.
            HtBadge(
                pluralStringResource(
                    R.plurals.badge_overdue_days,
                    (-Urgencies.daysLeft(d.graceEnd, today)).toInt().coerceAtLeast(1),
                    (-Urgencies.daysLeft(d.graceEnd, today)).toInt().coerceAtLeast(1),
                ),
                modifier, HtBadgeTone.Error,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                )
            }
        Urgency.GRACE ->
            // Past due but still inside the grace window.
            WarningBadge(
                text = stringResource(R.string.badge_grace_until, Format.shortDate(d.graceEnd, res)),
                modifier = modifier,
            )
        // relativeDays is also used lowercase in the far-dated text and in the spoken description,
        // so only this badge capitalises it.
        Urgency.SOON ->
            HtBadge(
                text = Format.relativeDays(d.dueDate, today, res).let {
                    // Capitalise the first letter for the badge, locale-aware.
                    it.replaceFirstChar { c -> c.titlecase(Format.locale(res)) }
                },
                modifier = modifier, tone = HtBadgeTone.Accent,
            )
        else ->
            // far-dated: a quiet relative phrase up to 60 days out, nothing beyond
            if (daysLeft <= Urgencies.COUNTDOWN_DAYS) {
                Text(
                    text = Format.relativeDays(d.dueDate, today, res),
                    modifier = modifier,
                    style = VelsaTec.type.labelMedium,
                    color = VelsaTec.colors.onSurfaceMuted,
                )
            }
    }
}

/** Amber "hourglass" pill for the grace window — the IOU before overdue. */
@Composable
fun WarningBadge(text: String, modifier: Modifier = Modifier) {
    val c = VelsaTec.colors
    Row(
        modifier = modifier
            .background(c.warningSoft, RoundedCornerShape(HtRadius.full))
            .padding(horizontal = HtSpace.sm, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        // NOT space-between — that splays icon and text to opposite ends, forcing the
        // text to wrap and inflating the row height.
        horizontalArrangement = Arrangement.spacedBy(HtSpace.xs),
    ) {
        Icon(
            imageVector = Icons.Rounded.HourglassBottom,
            contentDescription = null,
            modifier = Modifier.size(12.dp), tint = c.onSurface,
        )
        Text(
            text = text, style = VelsaTec.type.labelSmall, color = c.onSurface,
            // One line keeps the pill's height fixed.
            maxLines = 1,
        )
    }
}

/**
 * Time-proportional countdown ("commit bar") for a soon-ish deadline (≤60d),
 * keyed to the deadline's accent hue.
 */
@Composable
fun CountdownBar(daysLeft: Long, category: Category, modifier: Modifier = Modifier) {
    val c = VelsaTec.colors
    val track = c.surfaceSunken
    val hue = categoryStyle(category).hue
    // In dark mode `hue.mid` is the saturated hue; paint the filled part at
    // reduced opacity so it reads quiet.
    val fill = if (c.isDark) hue.mid.copy(alpha = 0.55f) else hue.mid
    val dotColor = categoryDot(category)
    // Clamp so the fill stays within the track for any daysLeft.
    val fraction = (daysLeft / Urgencies.COUNTDOWN_DAYS.toFloat()).coerceIn(0f, 1f)
    Canvas(modifier = modifier.fillMaxWidth().height(HtSpace.md)) {
        val stroke = HtSpace.xs.toPx()
        val midY = size.height / 2f
        val radius = HtSpace.xs.toPx()
        // Inset by half the stroke so a full track never clips the canvas edge
        // (the round cap centres on the endpoint).
        val inset = stroke / 2f
        // The track spans the full width first, and the fill is painted over it.
        drawLine(
            color = track, start = Offset(inset, midY),
            end = Offset(size.width - inset, midY), strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The dot stays a full radius inside either end.
        val endX = radius + (size.width - 2f * radius) * fraction
        // At zero days the fill line from inset to endX would still be a short rounded stub, so it
        // is skipped and only the dot marks the start.
        if (fraction > 0f) {
            drawLine(
                color = fill, start = Offset(inset, midY), end = Offset(endX, midY),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
        }
        // Drawn last so the dot sits over both track and fill. It is drawn even when fraction is
        // 0.
        drawCircle(color = dotColor, radius = radius, center = Offset(endX, midY))
    }
}

/**
 * One deadline row: category mark · title + "SUBJECT · DATE" + a countdown
 * bar (≤60d, not on overdue rows) · due badge.
 *
 * @param today The day the overdue decision, the due phrasing and the badge
 *  are measured from.
 */
@Composable
fun DeadlineRow(
    d: Deadline,
    subjectName: String?,
    today: LocalDate,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = VelsaTec.colors
    val res = LocalResources.current
    val daysLeft = Urgencies.daysLeft(d.dueDate, today)
    val urgency = Urgencies.of(d, today)

    // Short due date for the subtitle line.
    val shortDue = Format.shortDate(d.dueDate, res)

    // One TalkBack stop for the whole row — title, subject, the due date in
    // words, the relative phrase, and the status — instead of splitting the
    // subtree into a pile of fragments. The short date form isn't meaningful
    // aloud; spell it out.
    val a11y = buildString {
        append(d.title)
        // A null subject is left out here and in the subtitle, with no empty separator.
        if (subjectName != null) append(", ").append(subjectName)
        append(". ").append(
            res.getString(
                R.string.a11y_due,
                Format.longDate(d.dueDate, res),
                Format.relativeDays(d.dueDate, today, res),
            ),
        )
        // Status comes from the urgency, not daysLeft<0, so a past-due deadline
        // still inside its grace window isn't announced as overdue.
        if (urgency == Urgency.OVERDUE) append(" ").append(res.getString(R.string.a11y_overdue))
        // Reuses the visible grace badge string, so sight and speech say the same date.
        if (urgency == Urgency.GRACE)
            append(" ").append(res.getString(
                R.string.badge_grace_until,
                Format.shortDate(d.graceEnd, res),
            ))
    }

    // Clickable sits before the padding, so the touch and ripple area covers the padded row. The
    // 72dp minimum applies to the padded size, not just the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = res.getString(R.string.a11y_open),
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { contentDescription = a11y }
            // A minimum height rather than a fixed one, so long titles and
            // large fonts grow the row.
            .defaultMinSize(minHeight = 72.dp)
            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryMark(d.category)
        Spacer(Modifier.width(HtSpace.md + 2.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = d.title,
                style = VelsaTec.type.titleMedium,
                color = c.onSurface,
                // A long title wraps to a second line, then ellipsizes.
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subjectName?.let { "$it · $shortDue" } ?: shortDue,
                style = VelsaTec.type.bodyMedium,
                color = c.onSurfaceMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The commit bar, only within 60 days; an overdue deadline shows
            // the badge, not the bar.
            if (daysLeft in 0..Urgencies.COUNTDOWN_DAYS && urgency != Urgency.OVERDUE) {
                CountdownBar(
                    daysLeft = daysLeft,
                    category = d.category,
                    modifier = Modifier
                        .padding(top = HtSpace.xs)
                        // Width ceiling so the bar doesn't span a wide row end
                        // to end.
                        .widthIn(max = 220.dp),
                )
            }
        }
        Spacer(Modifier.width(HtSpace.sm))
        DueBadge(d, today)
    }
}

/*
 * ═══ Shared chrome ═════════════════════════════════════════════════════════
 * Inline notices, the one FAB treatment, and the a11y-safe "spot" image.
 */

/** Inline banner (warning/info) with optional leading icon and text-only action. */
@Composable
fun InlineBanner(
    text: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.Warning,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = VelsaTec.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = HtSpace.lg)
            .clip(RoundedCornerShape(HtRadius.md))
            .background(
                if (tone == BannerTone.Warning) c.warningSoft else c.infoSoft,
            )
            .padding(start = HtSpace.lg, top = HtSpace.xs, end = HtSpace.xs, bottom = HtSpace.xs)
            .defaultMinSize(minHeight = HtSize.touchTarget),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(HtSize.iconSm), tint = c.onSurface)
            Spacer(Modifier.width(HtSpace.md))
        }
        Text(
            text = text,
            style = VelsaTec.type.bodyMedium,
            color = c.onSurface,
            modifier = Modifier.weight(1f).padding(vertical = HtSpace.sm),
        )
        // The action appears only when both label and handler are given. Either one alone shows no
        // action.
        if (actionLabel != null && onAction != null) {
            Text(
                text = actionLabel,
                style = VelsaTec.type.labelLarge,
                color = VelsaTec.accent.accentStrong,
                modifier = Modifier
                    .clip(RoundedCornerShape(HtRadius.full))
                    .clickable(role = Role.Button, onClick = onAction)
                    .defaultMinSize(minHeight = HtSize.touchTarget)
                    .padding(horizontal = HtSpace.md, vertical = HtSpace.md),
            )
        }
    }
}

/**
 * The one add-deadline FAB treatment: accent pill with a leading plus and a
 * label. The label is always shown.
 */
@Composable
fun AddFab(
    /** What the button offers, e.g. "Add a deadline". */
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = VelsaTec.accent
    // One source feeds both htPressScale and the clickable, so the scale follows real presses. It
    // is remembered so that link survives recomposition.
    val pressSource = remember { MutableInteractionSource() }
    // Shadow is applied before the clip so it isn't cut off. Clickable comes after the clip so the
    // ripple stays inside the pill.
    Row(
        modifier = modifier
            .htPressScale(pressSource)
            .htShadow(HtElevation.level2, RoundedCornerShape(HtRadius.full))
            .height(56.dp)
            .clip(RoundedCornerShape(HtRadius.full))
            .background(accent.accent)
            .clickable(
                interactionSource = pressSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(start = HtSpace.lg, end = HtSpace.xl),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
    ) {
        Icon(Icons.Rounded.Add, null, Modifier.size(HtSize.iconMd), tint = accent.onAccent)
        Text(text, style = VelsaTec.type.labelLarge, color = accent.onAccent)
    }
}

/** A decorative spot image, hidden from TalkBack (no content description). */
@Composable
fun Spot(@androidx.annotation.DrawableRes res: Int, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(res), contentDescription = null,
        modifier = modifier.size(200.dp),
    )
}

/*
 * ═══ Context backdrop ══════════════════════════════════════════════════════
 */

/**
 * The category’s own quiet world painted behind a deadline’s header — the
 * motif blooming from the corner in that hue, washing into the page
 * background along a soft diagonal edge. Standard and dark variants each
 * use their own palette.
 *
 * @param content painted over the wash.
 */
@Composable
fun DeadlineBackdrop(
    category: Category,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val style = categoryStyle(category)
    val c = VelsaTec.colors
    // Dark: the field takes the hue's dark tint and the motif sits at 45%;
    // standard: the light tint, the motif at 70% with a deeper accent tone.
    val wash: Color
    val motifWash: Color
    val motifMid: Color
    // vals are assigned once per branch, so each palette must set all three colours.
    if (c.isDark) {
        wash = style.hue.darkTint
        motifWash = style.hue.mid.copy(alpha = 0.45f)
        motifMid = style.hue.mid
    } else {
        wash = style.hue.tint
        motifWash = style.hue.mid.copy(alpha = 0.70f)
        motifMid = style.hue.deep.copy(alpha = 0.80f)   // a touch of depth for the shadows
    }
    val bg = c.background
    // 520ms ease — the wash blooms & settles, not a twitch.
    val reducedMotion = VelsaTec.reducedMotion
    // Under reduced motion the value starts at 1, so the backdrop appears already settled and the
    // effect below never animates. The remember has no key, so a later change to reducedMotion
    // does not restart the bloom.
    val bloom = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Keyed on Unit, so the bloom plays once each time the backdrop enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        if (!reducedMotion) bloom.animateTo(
            1f, tween(520, easing = HtMotion.softEasing),
        )
    }
    Box(modifier = modifier.fillMaxWidth().background(wash)) {
        // The motif sits in the quiet upper-right, bleeding off the corners.
        Canvas(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .fillMaxHeight(0.92f)
                .aspectRatio(1f)
                .graphicsLayer {
                    // A gentle 24dp settle into place while it blooms.
                    translationY = (1f - bloom.value) * 24.dp.toPx()
                    // Fades in from 40% as it rises. Bloom 0 gives alpha 0.4 and 24dp down, 0.5
                    // gives 0.7 and 12dp, 1 gives full alpha at rest.
                    alpha = 0.40f + 0.60f * bloom.value
                },
        ) {
            drawHtMotif(this, style.motif, motifWash, motifMid)
        }
        // The diagonal hand-off into the page background.
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // Coordinates are fractions of the box, so the edge scales with any header height. It
            // rises from 88% height at the left to 82% at the right, dipping to about 86% between.
            // Everything below is filled with the page background.
            val hand = Path().apply {
                moveTo(0f, h)
                lineTo(0f, h * 0.88f)
                quadraticTo(w * 0.32f, h * 0.74f, w * 0.62f, h * 0.86f)
                quadraticTo(w * 0.82f, h * 0.94f, w, h * 0.82f)
                lineTo(w, h)
                close()
            }
            drawPath(hand, bg)
        }
        // Content goes last so it paints over the wash, the motif and the hand-off.
        content()
    }
}
