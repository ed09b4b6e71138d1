/*
 * Renders the upcoming-deadlines screen as a top bar over a lazy list. While deadlines load, the
 * list shows skeleton rows; once loaded it can show banners for disabled notifications or a stale
 * backup, an empty state, a hero card for the nearest future deadline, an all-clear note, and
 * deadlines grouped into titled sections. UpcomingScreen collects deadlines, subjects and settings
 * from the app object as lifecycle-aware state, and it builds every list item from those values on
 * each recomposition. The other composables are leaf pieces it calls, and sectionTitle maps each
 * Section to its header string.
 */
package app.velsatec.entro.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velsatec.design.components.HtCard
import app.velsatec.design.components.HtCardStyle
import app.velsatec.design.components.HtEmptyState
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtSectionHeader
import app.velsatec.design.components.HtDivider
import app.velsatec.design.components.HtSkeleton
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtIllustrationSize
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.reminders.Health
import app.velsatec.entro.domain.Section
import app.velsatec.entro.domain.Sections
import app.velsatec.entro.domain.Urgencies
import app.velsatec.entro.domain.Urgency
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.LocalAskNotifications
import app.velsatec.entro.ui.rememberNotificationsOn
import app.velsatec.entro.ui.rememberScrolled
import app.velsatec.entro.ui.rememberToday
import app.velsatec.entro.ui.startSafely
import app.velsatec.entro.ui.subjectName
import app.velsatec.entro.ui.components.BannerTone
import app.velsatec.entro.ui.components.CategoryMark
import app.velsatec.entro.ui.components.CountdownBar
import app.velsatec.entro.ui.components.DeadlineRow
import app.velsatec.entro.ui.components.InlineBanner
import app.velsatec.entro.ui.components.Spot
import app.velsatec.entro.data.db.Deadline

import java.time.LocalDate

/**
 * Draws the whole screen and routes user actions outward. onOpen receives a deadline id from the
 * hero or a row, onSettings serves both the gear button and the backup banner, onAdd comes from
 * the empty state, and onHealth is the fallback when system notification settings cannot be
 * opened. Only the bottom of pad is used, plus HtSpace.lg, so the last row clears whatever sits
 * below the list.
 */
@Composable
fun UpcomingScreen(
    pad: PaddingValues,
    onOpen: (Long) -> Unit,
    onSettings: () -> Unit,
    onHealth: () -> Unit,
    onAdd: () -> Unit,
) {
    val app = LocalApp.current
    val context = LocalContext.current
    val resources = LocalResources.current
    // A null initial value means "not loaded yet", which the list treats differently from a loaded
    // empty list; subjects start as an empty list instead, so rows can render before subjects
    // arrive.
    val deadlines by app.repository.deadlines.collectAsStateWithLifecycle(initialValue = null)
    val subjects by app.repository.subjects.collectAsStateWithLifecycle(initialValue = emptyList())
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val today = rememberToday()
    val notifOn = rememberNotificationsOn()
    val askNotifications = LocalAskNotifications.current
    val listState = rememberLazyListState()
    // The scroll-derived value is passed to the top bar as titleProgress.
    val scrolled by rememberScrolled(listState)

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(R.string.nav_upcoming),
            titleProgress = scrolled,
            subtitle = Format.dateline(today, resources),
            actions = {
                HtIconButton(Icons.Rounded.Settings, stringResource(R.string.settings), onSettings)
            },
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            listState,
            contentPadding = PaddingValues(bottom = pad.calculateBottomPadding() + HtSpace.lg),
        ) {
            // Copied into a local val because a delegated property cannot be smart-cast; the null
            // check below then makes list non-null for the rest of the builder.
            val list = deadlines
            if (list == null) {
                // Five placeholder rows stand in while loading, and returning from the builder
                // keeps banners, hero and sections out until real data arrives.
                items(5) { DeadlineRowSkeleton() }
                return@LazyColumn
            }
            // Only nag if the user has something to be reminded about.
            if (!notifOn && list.any { it.leads.isNotEmpty() }) {
                // Shown only when notifications are off and at least one deadline has lead times,
                // so an empty list or one without leads never shows it.
                item(key = "notif") {
                    // The action asks for the runtime permission only on Android 13 (TIRAMISU) and
                    // later, only if it was never asked before, and only while POST_NOTIFICATIONS
                    // is not granted. In every other case it tries to open the system notification
                    // settings, and if startSafely reports failure it falls back to onHealth.
                    InlineBanner(
                        stringResource(R.string.banner_notifications_off),
                        Modifier.padding(top = HtSpace.sm),
                        tone = BannerTone.Warning,
                        icon = Icons.Rounded.NotificationsOff,
                        actionLabel = stringResource(R.string.banner_turn_on),
                        onAction = {
                            val canPrompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                !settings.notificationsAsked &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS,
                                ) != PackageManager.PERMISSION_GRANTED
                            if (canPrompt) askNotifications()
                            else if (!context.startSafely(Health.notificationSettings(context))) onHealth()
                        },
                    )
                }
            }
            // Taking the later of the last export and the last dismissal means dismissing the
            // nudge resets the 90-day clock just as an export does. For example, an export on day
            // 0 and a dismissal on day 100 keep the banner hidden until after day 190, and only
            // while 10 or more deadlines exist.
            val lastBackup = maxOf(settings.lastExportAt, settings.backupNudgeDismissedAt)
            // The nudge only appears once there are 10 or more deadlines.
            if (list.size >= 10 && System.currentTimeMillis() - lastBackup > 90 * DateUtils.DAY_IN_MILLIS) {
                item(key = "backup") {
                    // A lastExportAt of 0L selects the "never backed up" text; otherwise the epoch
                    // millis become a local date in the device's default time zone for the "last
                    // backup" text.
                    val msg = if (settings.lastExportAt == 0L) stringResource(R.string.banner_backup_never)
                    else stringResource(
                        R.string.banner_backup_old,
                        Format.shortDate(
                            java.time.Instant.ofEpochMilli(settings.lastExportAt)
                                .atZone(java.time.ZoneId.systemDefault()).toLocalDate(),
                            resources,
                        ),
                    )
                    InlineBanner(
                        msg,
                        Modifier.padding(top = HtSpace.sm),
                        tone = BannerTone.Info,
                        icon = Icons.Rounded.CloudOff,
                        actionLabel = stringResource(R.string.banner_backup_action),
                        onAction = onSettings,
                    )
                }
            }
            // Neither banner can appear above this state, because the notifications check needs a
            // deadline with leads and the backup check needs at least 10 deadlines.
            if (list.isEmpty()) {
                item(key = "empty") {
                    HtEmptyState(
                        title = stringResource(R.string.empty_title),
                        body = stringResource(R.string.empty_body),
                        illustration = {
                            Spot(R.drawable.entro_empty, Modifier.size(HtIllustrationSize.Large))
                        },
                        actionLabel = stringResource(R.string.empty_action),
                        onAction = onAdd,
                    )
                }
                // Returning here skips the hero, all-clear and section logic, all of which assume
                // a non-empty list.
                return@LazyColumn
            }

            // While anything's actually in the future, the single next date leads.
            // Overdue items alone don't count as "having upcoming ones".
            val upcoming = list.filter { Urgencies.of(it, today).let { u -> u != Urgency.OVERDUE && u != Urgency.GRACE } }
            // minByOrNull picks the earliest due date and, on a tie, the first such deadline in
            // list order; it yields null when nothing is upcoming, which leaves out the hero.
            val next = upcoming.minByOrNull { it.dueDate }
            if (next != null) {
                item(key = "hero") {
                    NextDeadlineHero(next, subjectName(next, subjects), today) { onOpen(next.id) }
                }
            }
            // The result is a list of (section, deadlines) pairs, rendered in the order returned.
            val grouped = Sections.group(list, today)
            // The "all clear" moment: shown only when nothing is overdue and
            // the next upcoming date is still distant.
            val showAllClear = grouped.none { it.first == Section.OVERDUE } &&
                (next == null || Urgencies.daysLeft(next.dueDate, today) > Urgencies.COUNTDOWN_DAYS)
            if (showAllClear) item(key = "clear") { AllClear() }

            grouped.forEach { (section, items) ->
                item(key = "h-$section") {
                    HtSectionHeader(
                        stringResource(sectionTitle(section)),
                        meta = pluralStringResource(R.plurals.count_deadlines, items.size, items.size),
                    )
                }
                items.forEachIndexed { i, d ->
                    item(key = d.id) {
                        // animateItem relies on the stable d.id keys to animate rows moving
                        // between sections when today or a due date changes.
                        Column(Modifier.animateItem()) {
                            DeadlineRow(d, subjectName(d, subjects), today, onClick = { onOpen(d.id) })
                            // Dividers go between rows only, so the last row of each section has
                            // none above the next header.
                            if (i < items.lastIndex) {
                                // The indent adds the gutter, a 40dp leading block and an
                                // HtSpace.md + 2dp gap, the same offsets the skeleton row uses, so
                                // the divider starts under the text column.
                                HtDivider(startIndent = HtSpace.gutter + 40.dp + HtSpace.md + 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive when returns a string resource id, so a new Section value will not compile until
 * it gets a title here.
 */
fun sectionTitle(s: Section): Int = when (s) {
    Section.OVERDUE -> R.string.section_overdue
    Section.THIS_MONTH -> R.string.section_this_month
    Section.NEXT_3_MONTHS -> R.string.section_next_3_months
    Section.LATER -> R.string.section_later
}

/**
 * Renders the hero card for one deadline, showing a large day count next to its category mark,
 * title, optional subject and long date. Tapping it calls onClick.
 */
@Composable
fun NextDeadlineHero(d: Deadline, subject: String?, today: LocalDate, onClick: () -> Unit) {
    val colors = VelsaTec.colors
    val accent = VelsaTec.accent
    val resources = LocalResources.current
    // A value of 0 shows the short "today" text without a unit label; a positive value shows the
    // number followed by a pluralized "days" label.
    val days = Urgencies.daysLeft(d.dueDate, today)
    // bigFont: at very large text scales the number and title are stacked instead of
    // sitting side by side.
    val bigFont = LocalDensity.current.fontScale > 1.4f
    // Title, optional subject, long date and relative days are joined into one description. For
    // example, title "Essay" with subject "Physics" becomes "Essay, Physics", while a null subject
    // leaves just "Essay". Merging descendants on the card makes TalkBack read this as a single
    // node.
    val a11y = stringResource(
        R.string.a11y_next_deadline,
        d.title + (subject?.let { ", $it" } ?: ""),
        Format.longDate(d.dueDate, resources),
        Format.relativeDays(d.dueDate, today, resources),
    )
    HtCard(
        style = HtCardStyle.Sunken,
        onClick = onClick,
        onClickLabel = stringResource(R.string.a11y_open),
        contentPadding = HtSpace.xl,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = HtSpace.lg, vertical = HtSpace.sm)
            .semantics(mergeDescendants = true) { contentDescription = a11y },
    ) {
        Column {
            Text(
                stringResource(R.string.hero_next).uppercase(),
                style = VelsaTec.type.overline,
                // The plain accent in dark themes, the strong one in light themes.
                color = if (colors.isDark) accent.accent
                else accent.accentStrong,
            )
            Spacer(Modifier.height(HtSpace.sm))
            // The date block and details are held as lambdas so the same content can be placed in
            // either the stacked or the side-by-side layout below. details takes a Modifier so
            // each layout chooses its own width.
            val dateBlock: @Composable () -> Unit = {
                Column {
                    Text(
                        if (days == 0L) stringResource(R.string.rel_today_short) else days.toString(),
                        style = VelsaTec.type.displayLarge,
                        color = colors.onSurface,
                        maxLines = 1,
                    )
                    // The plural quantity uses days.toInt() to pick the correct form for the
                    // count.
                    if (days > 0) Text(
                        pluralStringResource(R.plurals.hero_days, days.toInt()),
                        style = VelsaTec.type.labelLarge,
                        color = colors.onSurfaceMuted,
                    )
                }
            }
            val details: @Composable (Modifier) -> Unit = { m ->
                Column(m) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An explicit mark keeps the hero category-first.
                        CategoryMark(d.category, size = 24.dp)
                        Spacer(Modifier.width(HtSpace.sm))
                        Text(
                            d.title,
                            style = VelsaTec.type.titleLarge,
                            color = colors.onSurface,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    subject?.let {
                        Text(
                            it,
                            style = VelsaTec.type.bodyMedium,
                            color = colors.onSurfaceMuted,
                            modifier = Modifier.padding(top = HtSpace.xxs),
                        )
                    }
                    Text(
                        Format.longDate(d.dueDate, resources),
                        style = VelsaTec.type.bodyMedium,
                        color = colors.onSurfaceMuted,
                    )
                }
            }
            // At a fontScale of 1.5 the blocks stack and the details fill the width; at 1.3 they
            // sit in one row.
            if (bigFont) {
                dateBlock()
                Spacer(Modifier.height(HtSpace.sm))
                details(Modifier.fillMaxWidth())
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Fixed 2-column split keeps the hero's proportions stable across dates.
                    Box(Modifier.width(96.dp), contentAlignment = Alignment.TopStart) { dateBlock() }
                    // weight(1f) gives the details whatever width remains after the 96dp date
                    // column.
                    details(Modifier.weight(1f))
                }
            }
            // The bar appears only within Urgencies.COUNTDOWN_DAYS, the threshold UpcomingScreen
            // also uses to suppress the all-clear note.
            if (days <= Urgencies.COUNTDOWN_DAYS) {
                Spacer(Modifier.height(HtSpace.md))
                CountdownBar(days, d.category)
            }
        }
    }
}

@Composable
private fun AllClear() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.sm)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spot(R.drawable.entro_all_clear, Modifier.size(88.dp))
        Spacer(Modifier.width(HtSpace.lg))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.all_clear_title),
                style = VelsaTec.type.titleMedium,
                // A real heading for TalkBack.
                modifier = Modifier.semantics { heading() },
                color = VelsaTec.colors.onSurface,
            )
            Text(
                stringResource(R.string.all_clear_body),
                style = VelsaTec.type.bodyMedium,
                color = VelsaTec.colors.onSurfaceMuted,
            )
        }
    }
}

@Composable
fun DeadlineRowSkeleton() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HtSkeleton(Modifier.size(40.dp), RoundedCornerShape(HtRadius.sm))
        Spacer(Modifier.width(HtSpace.md + 2.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
            // Two bars at 60% and 40% of the text column's width stand in for a title line and a
            // shorter secondary line.
            HtSkeleton(Modifier.fillMaxWidth(0.6f).height(HtSpace.lg))
            HtSkeleton(Modifier.fillMaxWidth(0.4f).height(HtSpace.md))
        }
    }
}
