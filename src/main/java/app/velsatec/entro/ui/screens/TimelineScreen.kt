/*
 * Builds a rolling 12-month view of deadlines and shows it as a year ribbon above a list of rows
 * for one selected month. timelineEntries places each deadline at its due date, or at today if it
 * is overdue, and adds dated repeats for USER-mode recurring deadlines. TimelineScreen collects
 * deadlines and subjects, then derives three things from those entries: per-month dots for the
 * ribbon, the selected month's rows, and a count of deadlines due after the horizon. The selected
 * month is a single saved string that the ribbon, the header chip and the row filter all share.
 */
package app.velsatec.entro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velsatec.design.components.HtChip
import app.velsatec.design.components.HtDivider
import app.velsatec.design.components.HtEmptyState
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtSectionHeader
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.domain.Urgencies
import app.velsatec.entro.domain.Urgency
import app.velsatec.entro.templates.DueMode
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.rememberScrolled
import app.velsatec.entro.ui.rememberToday
import app.velsatec.entro.ui.subjectName
import app.velsatec.entro.ui.components.DeadlineRow
import app.velsatec.entro.ui.components.RibbonDot
import app.velsatec.entro.ui.components.Spot
import app.velsatec.entro.ui.components.YearRibbon

import java.time.LocalDate
import java.time.YearMonth

/** Horizon the timeline is built for — 12 rolling months. */
internal const val TIMELINE_MONTHS: Long = 12

/** Cap on the occurrences enumerated per USER-mode recurring deadline. */
private const val TIMELINE_PROJECTION_CAP = 400

/**
 * Expands deadlines into the 12-month projection: every deadline inside the
 * window once, plus its recurrence occurrences (flagged [TimelineEntry.projected])
 * for USER-mode templates.
 */
internal fun timelineEntries(
    deadlines: List<Deadline>,
    from: YearMonth,
    today: LocalDate,
): List<TimelineEntry> {
    // Last day of the 11th month after from, so twelve whole months are covered; for example,
    // starting in March the window ends on the last day of February of the next year.
    val windowEnd = from.plusMonths(TIMELINE_MONTHS - 1).atEndOfMonth()
    val out = ArrayList<TimelineEntry>()
    deadlines.forEach { d ->
        val anchor = d.dueDate
        // An overdue date keeps its row where it sorts — today's month.
        val pos = if (anchor.isBefore(today)) today else anchor
        // Only the end of the window is checked, because TimelineScreen passes today's month as
        // from and pos is never before today. A deadline beyond the window adds no real entry, but
        // its repeats are still tried below.
        if (!pos.isAfter(windowEnd)) out += TimelineEntry(d, pos, projected = false)
        val rec = d.recurrence
        // A deadline without recurrence, or whose template is not USER mode, gives at most one
        // entry.
        if (rec != null && d.templateRef.mode == DueMode.USER) {
            // Projection starts after the real entry's position, not at it, so the real entry added
            // above is never repeated as a projected one and missed terms of an overdue one are not.
            var next = rec.nextAfter(d.anchorDate, pos)
            // guard only grows while next is inside the window, so each deadline adds at most
            // TIMELINE_PROJECTION_CAP projected entries. A daily repeat gives about 365 in twelve
            // months, which is under the cap of 400.
            var guard = 0
            while (!next.isAfter(windowEnd) && guard++ < TIMELINE_PROJECTION_CAP) {
                out += TimelineEntry(d, next, projected = true)
                // Each step passes the previous occurrence back in, with anchorDate as the fixed
                // reference for the series.
                next = rec.nextAfter(d.anchorDate, next)
            }
        }
    }
    // sortedBy is stable, so entries on the same date keep the input deadline order, and a real
    // entry stays ahead of that deadline's repeats.
    return out.sortedBy { it.date }
}

/**
 * The timeline: the rolling 12-month horizon rendered as the year ribbon
 * directly above the selected month's rows.
 */
@Composable
fun TimelineScreen(
    pad: PaddingValues,
    onOpen: (Long) -> Unit,
    onSettings: () -> Unit,
    onAdd: () -> Unit,
) {
    val app = LocalApp.current
    val resources = LocalResources.current
    // Both flows start as empty lists and are collected only while the lifecycle is at least
    // STARTED.
    val deadlines by app.repository.deadlines.collectAsStateWithLifecycle(emptyList())
    val subjects by app.repository.subjects.collectAsStateWithLifecycle(emptyList())
    val today = rememberToday()
    val thisMonth = YearMonth.from(today)
    // Stored as String — YearMonth is not saveable by default.
    var selectedSpec by rememberSaveable { mutableStateOf(thisMonth.toString()) }
    // YearMonth.toString gives the ISO year-month form, which parse reads back on every
    // recomposition.
    val selected = YearMonth.parse(selectedSpec)

    // The fixed 12-month horizon starting at the current month.
    val months = remember(thisMonth) {
        // Index 0 is the current month and index 11 is the last month of the horizon, the same
        // span that timelineEntries covers.
        List(TIMELINE_MONTHS.toInt()) { thisMonth.plusMonths(it.toLong()) }
    }
    // The expansion runs again only when the deadline list, the current month or today changes.
    val entries = remember(deadlines, thisMonth, today) {
        timelineEntries(deadlines, thisMonth, today)
    }
    val byMonth = remember(entries, today) {
        // Months with no entries have no key in the map, and each month's dots follow the sorted
        // entry order.
        entries.groupBy { YearMonth.from(it.date) }.mapValues { (_, list) ->
            list.map { entry ->
                RibbonDot(
                    category = entry.deadline.category,
                    // Only real (not projected) overdue deadlines mark the dot as overdue.
                    overdue = !entry.projected &&
                        Urgencies.of(entry.deadline, today) == Urgency.OVERDUE,
                )
            }
        }
    }
    // This is not remembered, so it is filtered again on every recomposition, including after each
    // ribbon selection.
    val rows = entries.filter { YearMonth.from(it.date) == selected }
    // Counts stored due dates, not projected repeats. An overdue deadline can never count here,
    // and a recurring deadline counts once at most.
    val later = deadlines.count { d ->
        d.dueDate.isAfter(months.last().atEndOfMonth())
    }

    val listState = rememberLazyListState()
    // Tells the top bar whether the list has scrolled away from its start.
    val scrolled by rememberScrolled(listState)

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(R.string.nav_timeline),
            eyebrow = stringResource(R.string.timeline_eyebrow),
            scrolled = scrolled,
            actions = {
                HtIconButton(
                    icon = Icons.Rounded.Settings,
                    contentDescription = stringResource(R.string.settings),
                    onClick = onSettings,
                )
            },
        )
        // Only bottom padding comes from pad, added to the list's own spacing at the end.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = pad.calculateBottomPadding() + HtSpace.lg),
        ) {
            // Fixed keys keep the ribbon and header items distinct from the deadline row keys
            // below.
            item(key = "ribbon") {
                Column(Modifier.padding(top = HtSpace.sm)) {
                    YearRibbon(
                        months = months,
                        dots = byMonth,
                        selected = selected,
                        current = thisMonth,
                        onSelect = { selectedSpec = it.toString() },
                    )
                }
            }
            item(key = "header") {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HtSectionHeader(
                        title = Format.monthYear(selected, resources),
                        modifier = Modifier.weight(1f),
                        count = pluralStringResource(
                            R.plurals.count_deadlines, rows.size, rows.size,
                        ),
                    )
                    // Quick jump back to the current month when another month is selected.
                    if (selected != thisMonth) {
                        // Selecting the chip writes the current month back into the saved string,
                        // which hides the chip again.
                        HtChip(
                            label = stringResource(R.string.timeline_today),
                            selected = false,
                            onClick = { selectedSpec = thisMonth.toString() },
                            modifier = Modifier.padding(
                                top = HtSpace.lg,
                                end = HtSpace.gutter,
                            ),
                            leadingIcon = Icons.Rounded.Today,
                        )
                    }
                }
            }
            when {
                // Checked first, so an account with no deadlines shows the add prompt instead of
                // the empty-month message. When rows is not empty, neither item is shown.
                deadlines.isEmpty() -> item(key = "empty") {
                    HtEmptyState(
                        title = stringResource(R.string.empty_title),
                        body = stringResource(R.string.timeline_empty_body),
                        actionLabel = stringResource(R.string.empty_action),
                        onAction = onAdd,
                        art = { Spot(R.drawable.entro_empty) },
                    )
                }
                // Deadlines exist, but none falls in the selected month.
                rows.isEmpty() -> item(key = "month-empty") {
                    HtEmptyState(
                        title = stringResource(R.string.timeline_month_empty),
                        body = stringResource(R.string.timeline_month_empty_body),
                    )
                }
            }
            // Keys combine id and date. A deadline's real entry and its repeats get different keys
            // because the projection starts after the real entry's position.
            rows.forEachIndexed { index, entry ->
                item(key = "${entry.deadline.id}-${entry.date}") {
                    // animateItem animates rows by these keys when the selected month or the data
                    // changes.
                    Column(Modifier.animateItem()) {
                        DeadlineRow(
                            d = if (entry.projected) {
                                // A projected row shows the occurrence's date, while the rest of
                                // the deadline is unchanged.
                                entry.deadline.copy(dueDate = entry.date)
                            } else {
                                // A real overdue row keeps its original due date even though it is
                                // listed under today's month.
                                entry.deadline
                            },
                            subjectName = subjectName(entry.deadline, subjects).let { name ->
                                // Projected rows say why they exist, naming the subject.
                                if (entry.projected) {
                                    // listOfNotNull drops a missing subject, so the row shows
                                    // either "subject · repeat label" or just the repeat label.
                                    listOfNotNull(
                                        name,
                                        stringResource(R.string.timeline_repeat),
                                    ).joinToString(" · ")
                                } else {
                                    name
                                }
                            },
                            today = today,
                            onClick = { onOpen(entry.deadline.id) },
                        )
                        // Dividers go between rows only, never after the last one.
                        if (index < rows.lastIndex) {
                            HtDivider(inset = HtSpace.gutter + 40.dp + HtSpace.md + 2.dp)
                        }
                    }
                }
            }
            // Appears only when at least one deadline is due after the horizon. The count is
            // passed twice, once to choose the plural form and once as a format argument, followed
            // by the name of the horizon's last month.
            if (later > 0) {
                item(key = "later") {
                    Text(
                        text = pluralStringResource(
                            R.plurals.timeline_later,
                            later,
                            later,
                            Format.monthYear(months.last(), resources, sentence = true),
                        ),
                        style = VelsaTec.type.bodySmall,
                        color = VelsaTec.colors.onSurfaceMuted,
                        modifier = Modifier.padding(
                            horizontal = HtSpace.gutter,
                            vertical = HtSpace.lg,
                        ),
                    )
                }
            }
        }
    }
}
