/*
 * Shows one deadline, looked up by id, from three repository flows: the deadline, its completion
 * history and the subject list. It also uses today's date. The screen draws nothing until the
 * deadline is non-null. Tapping Done, or arriving with askDone, goes through onDone. For
 * printed-date templates onDone opens a dialog for the renewed date; otherwise it calls finish
 * directly. finish writes through markDone, offers undo in a snackbar and returns to the list when
 * there is no next due date. Delete works the same way through a confirmation dialog, delete and
 * restore. The flags askNewDate, confirmDelete and donePrompted and the pop animation are the
 * state shared between the dialogs, the button and the coroutines launched from scope.
 */
package app.velsatec.entro.ui.screens

import android.content.Intent
import android.provider.CalendarContract
import android.text.format.DateUtils
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Euro
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtDialog
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.components.HtSettingsRow
import app.velsatec.design.components.HtSettingsSection
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.domain.Urgencies
import app.velsatec.entro.rules.RULES_CHECKED_ON
import app.velsatec.entro.templates.DueMode
import app.velsatec.entro.templates.Roll
import app.velsatec.entro.templates.Rolling
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.LocalSnackbar
import app.velsatec.entro.ui.doneMessage
import app.velsatec.entro.ui.openUrl
import app.velsatec.entro.ui.rememberToday
import app.velsatec.entro.ui.components.DateField
import app.velsatec.entro.ui.components.DeadlineBackdrop
import app.velsatec.entro.ui.components.DueBadge
import app.velsatec.entro.ui.components.categoryStyle
import app.velsatec.entro.ui.components.leadLabel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * The deadline's detail screen: a backdrop header with the category,
 * title and subject, then the due date, the mark-as-done action and the
 * lists of facts, legal basis and history. Printed-date deadlines ask for
 * the renewed date before completing. Edit and delete sit in the top bar.
 */
@Composable
fun DetailScreen(
    id: Long,
    askDone: Boolean,
    onBack: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    // The app object's repository supplies every flow read here and receives every write
    // (markDone, undoDone, delete, restore).
    val app = LocalApp.current
    val ctx = LocalContext.current
    // Resources are kept so coroutines can call getString after a suspension, where stringResource
    // cannot be used.
    val res = LocalResources.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // The deadline starts as null and renders nothing. History and subjects start empty, so their
    // sections show as empty until the flows emit.
    val deadline by app.repository.deadline(id).collectAsStateWithLifecycle(null)
    val history by app.repository.history(id).collectAsStateWithLifecycle(emptyList())
    val subjects by app.repository.subjects.collectAsStateWithLifecycle(emptyList())
    // Today feeds the days-left count, the relative date text, DueBadge, the completion date
    // passed to markDone and the date passed to Rolling.next.
    val today = rememberToday()
    // askNewDate is saveable, so the renewed-date dialog survives recreation. confirmDelete below
    // uses plain remember, so the delete dialog closes on recreation.
    var askNewDate by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Saved across recreation so the askDone request is handled only once.
    var donePrompted by rememberSaveable { mutableStateOf(false) }

    // Scale of the Done button, popped on completion unless motion is reduced.
    val pop = remember { Animatable(1f) }
    // Read during composition and captured by finish, so one completion uses the setting that held
    // when the screen last composed.
    val reduced = VelsaTec.reducedMotion

    // Nothing to show until the deadline loads, or once it is gone.
    val current = deadline ?: return

    val style = categoryStyle(current.category)
    // The subject is null both when the deadline has no subjectId and when the subject list has
    // not loaded or lacks that id. The subject row and the calendar title suffix then drop out.
    val subject = current.subjectId?.let { sid -> subjects.firstOrNull { it.id == sid } }
    // Read below only to decide whether the days-left column shows, and converted to Int for its
    // plural label.
    val daysLeft = Urgencies.daysLeft(current.dueDate, today)

    // Finish: snap the pop, roll the deadline forward, offer undo, and
    // step back to the list once there is no next due date.
    fun finish(newDue: LocalDate?) = scope.launch {
        // Snapping to 0.7 and animating back in a child coroutine lets the repository write start
        // at once instead of waiting for the animation.
        if (!reduced) {
            pop.snapTo(0.7f)
            launch { pop.animateTo(1f) }
        }
        // A null result from markDone ends the coroutine with no snackbar and no navigation. The
        // returned object carries nextDue and is handed back whole to undoDone.
        val done = app.repository.markDone(current.id, today, newDue) ?: return@launch
        val message = doneMessage(ctx, done.nextDue)
        val undo = res.getString(R.string.undo)
        // showSnackbar suspends until the snackbar is dismissed, times out or has its action
        // tapped, so undo and navigation both wait for that outcome.
        val result = snackbar.showSnackbar(message, undo, duration = SnackbarDuration.Long)
        if (result == SnackbarResult.ActionPerformed) {
            // Reverses the completion using the same object markDone returned.
            app.repository.undoDone(done)
        }
        // Default: the deadline is finished — back to the list it
        // just left. Undo: stay, as one would while correcting a tap.
        if (done.nextDue == null && result != SnackbarResult.ActionPerformed) onBack()
    }

    // Completes the deadline, or first asks for the renewed date when the
    // due date is printed on a document.
    fun onDone() {
        // Only PRINTED waits for a user-chosen date. Every other mode calls finish with null,
        // leaving the next date to the repository.
        when (current.templateRef.mode) {
            DueMode.PRINTED -> askNewDate = true
            else -> finish(null)
        }
    }

    // Arriving with askDone completes the deadline once, as if Done had
    // been tapped.
    LaunchedEffect(askDone) {
        // The effect sits after the early return, so it enters composition only once the deadline
        // has loaded. askDone therefore never fires against a missing deadline.
        if (!askDone || donePrompted) return@LaunchedEffect
        donePrompted = true
        // For a printed-date deadline this opens the renewed-date dialog rather than completing
        // straight away.
        onDone()
    }

    // The scroll offset is in pixels. Any offset above zero makes the header count as scrolled.
    val scroll = rememberScrollState()
    // The status-bar scrim fades in once the list is scrolled.
    val compact = scroll.value > 0
    // Animates over 160 ms between transparent and the background colour as compact flips.
    val scrim by animateColorAsState(
        if (compact) VelsaTec.colors.background else Color.Transparent,
        tween(160),
        label = "scrim",
    )

    // The Box layers the scrim box, declared last, above the scrolling column.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // The backdrop tints by category and takes the top bar, label, title and subject as its
        // content.
        DeadlineBackdrop(category = current.category) {
        // Top bar with back, edit and delete over the backdrop.
        Column(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(bottom = HtSpace.x4l),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = HtSpace.xs, vertical = HtSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HtIconButton(
                    onClick = onBack,
                    icon = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = stringResource(R.string.back),
                )
                // The weighted spacer pushes edit and delete to the trailing edge, away from back.
                Spacer(Modifier.weight(1f))
                HtIconButton(
                    onClick = { onEdit(current.id) },
                    icon = Icons.Rounded.Edit,
                    contentDescription = stringResource(R.string.edit),
                )
                HtIconButton(
                    onClick = { confirmDelete = true },
                    icon = Icons.Rounded.DeleteOutline,
                    contentDescription = stringResource(R.string.delete),
                )
            }
            Column(Modifier.padding(horizontal = HtSpace.gutter)) {
                // The category label uses the mid hue on dark themes and the deep hue on light
                // ones, uppercased.
                Text(
                    text = stringResource(style.label).uppercase(),
                    color = if (VelsaTec.colors.isDark) style.hue.mid else style.hue.deep,
                    style = VelsaTec.type.overline,
                )
                // Marked as a heading for accessibility. The 96 dp end padding makes long titles
                // wrap before the trailing edge.
                Text(
                    text = current.title,
                    modifier = Modifier
                        .semantics { heading() }
                        .padding(end = 96.dp),
                    color = VelsaTec.colors.onSurface,
                    style = VelsaTec.type.headlineMedium,
                )
                // Without a resolved subject, no subject line is drawn under the title.
                if (subject != null) {
                    Text(
                        text = subject.name,
                        color = VelsaTec.colors.onSurfaceMuted,
                        style = VelsaTec.type.bodyLarge,
                    )
                }
            }
        }
        }

        Column(Modifier.padding(horizontal = HtSpace.gutter)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    // Whatever Format.longDate returns gets its first character titlecased in the
                    // resources' locale, so a string starting with "m" starts with "M". The same
                    // is done for the relative text below.
                    Text(
                        text = Format.longDate(current.dueDate, res)
                            .replaceFirstChar { it.titlecase(Format.locale(res)) },
                        color = VelsaTec.colors.onSurface,
                        style = VelsaTec.type.titleLarge,
                    )
                    Text(
                        text = Format.relativeDays(current.dueDate, today, res)
                            .replaceFirstChar { it.titlecase(Format.locale(res)) },
                        color = VelsaTec.colors.onSurfaceMuted,
                        style = VelsaTec.type.bodyLarge,
                    )
                }
                // The days-left count shows only while the due date is ahead.
                if (daysLeft > 0) {
                    // With daysLeft = 3 this shows "3" over the plural label for quantity 3. Zero
                    // or a negative count hides the column entirely.
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = "$daysLeft",
                            color = if (VelsaTec.colors.isDark)
                                VelsaTec.accent.accent
                            else
                                VelsaTec.accent.accentStrong,
                            style = VelsaTec.type.displaySmall,
                        )
                        // The count is narrowed to Int because the plural lookup takes an Int
                        // quantity.
                        Text(
                            text = pluralStringResource(R.plurals.hero_days, daysLeft.toInt()),
                            color = VelsaTec.colors.onSurfaceMuted,
                            style = VelsaTec.type.labelMedium,
                        )
                    }
                }
            }

            Spacer(Modifier.height(HtSpace.sm))
            // The badge gets the whole deadline and today.
            DueBadge(d = current, today = today)

            Spacer(Modifier.height(HtSpace.xl))

            // The primary action: mark the deadline done.
            HtButton(
                text = stringResource(R.string.action_done),
                onClick = { onDone() },
                modifier = Modifier.fillMaxWidth().graphicsLayer {
                    // pop.value is read inside the graphicsLayer block, so each animation frame
                    // changes only the layer scale and does not recompose the button.
                    scaleX = pop.value
                    scaleY = pop.value
                },
                icon = Icons.Rounded.Check,
            )

            Spacer(Modifier.height(HtSpace.sm))
            // The hint under the button depends on the template mode and recurrence; see doneHint.
            Text(
                text = doneHint(current),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = VelsaTec.colors.onSurfaceMuted,
                style = VelsaTec.type.bodySmall,
            )

            Spacer(Modifier.height(HtSpace.md))
            Row(
                horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The event starts at midnight of the due date in the device's default time zone,
                // converted to epoch milliseconds.
                HtButton(
                    text = stringResource(R.string.add_to_calendar),
                    onClick = {
                        val dueMillis = current.dueDate
                            .atStartOfDay(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                        val insert = Intent(Intent.ACTION_INSERT).apply {
                            data = CalendarContract.Events.CONTENT_URI
                            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dueMillis)
                            // One day after its start, so the all-day event spans exactly the
                            // due day.
                            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dueMillis + DateUtils.DAY_IN_MILLIS)
                            putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                            // The event title is the deadline title, plus " · " and the subject
                            // name when a subject is resolved.
                            putExtra(
                                CalendarContract.Events.TITLE,
                                listOfNotNull(current.title, subject?.name).joinToString(" · "),
                            )
                            // Notes are passed even when blank.
                            putExtra(CalendarContract.Events.DESCRIPTION, current.notes)
                        }
                        try {
                            // startActivity throws when no activity handles ACTION_INSERT for
                            // events, and the catch turns that into a snackbar.
                            ctx.startActivity(insert)
                        } catch (_: Exception) {
                            // No app could take the event: tell the user.
                            scope.launch {
                                snackbar.showSnackbar(
                                    res.getString(R.string.no_calendar_app),
                                    duration = SnackbarDuration.Long,
                                )
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    style = HtButtonStyle.Secondary,
                    icon = Icons.Rounded.EditCalendar,
                )
            }
        }
        // Spaces the calendar action from the facts section.
        Spacer(Modifier.height(HtSpace.md))

        HtSettingsSection(stringResource(R.string.detail_details)) {
            // Facts are built during composition because each title comes from stringResource,
            // which needs a composable scope.
            data class Fact(val icon: ImageVector, val title: String, val value: String)
            // Repeats and reminders are always listed first. The rest follow in a fixed order,
            // each only when its value exists.
            val facts = buildList {
                add(Fact(
                    Icons.Rounded.Repeat,
                    stringResource(R.string.detail_repeats),
                    repeatText(current),
                ))
                add(Fact(
                    Icons.Rounded.Notifications,
                    stringResource(R.string.detail_reminders),
                    if (current.leads.isEmpty()) {
                        // An empty leads list shows the "none" string instead of an empty value.
                        stringResource(R.string.field_reminders_none)
                    } else {
                        // Each lead is turned into a label with leadLabel and the labels are
                        // joined with ", ".
                        current.leads.joinToString(", ") { leadLabel(it, res) }
                    },
                ))
                if (current.dueTime != null) add(Fact(
                    Icons.Rounded.EditCalendar,
                    stringResource(R.string.field_time),
                    Format.time(current.dueTime, res),
                ))
                /**
                 * Only a positive graceDays adds the grace row, which shows graceEnd as a short
                 * date.
                 */
                if (current.graceDays > 0) add(Fact(
                    Icons.Rounded.HourglassBottom,
                    stringResource(R.string.detail_grace),
                    stringResource(R.string.detail_grace_value, Format.shortDate(current.graceEnd, res)),
                ))
                /**
                 * A null amountCents leaves out the amount row. Otherwise the cents go through
                 * Format.amount.
                 */
                current.amountCents?.let {
                    add(Fact(Icons.Rounded.Euro, stringResource(R.string.field_amount), Format.amount(it, res)))
                }
                if (subject != null) add(Fact(Icons.Rounded.Person, stringResource(R.string.field_subject), subject.name))
                /**
                 * Notes made only of whitespace count as blank and add no row.
                 */
                if (current.notes.isNotBlank()) add(Fact(Icons.AutoMirrored.Rounded.Notes, stringResource(R.string.field_notes), current.notes))
            }
            // Every row but the last gets a divider: with five facts, indices 0 to 3 have one and
            // index 4 does not.
            facts.forEachIndexed { index, fact ->
                HtSettingsRow(
                    title = fact.title,
                    subtitle = fact.value,
                    leading = fact.icon,
                    showDivider = index < facts.lastIndex,
                )
            }
        }

        // The legal basis behind a template's rule, with its sources.
        templateRule(current.templateRef)?.let { rule ->
            HtSettingsSection(
                title = stringResource(R.string.detail_how),
                footer = stringResource(R.string.rules_checked_on, Format.shortDate(RULES_CHECKED_ON, res)),
            ) {
                // The section exists only when templateRule returns a string resource for this
                // template. That text comes first, then the advice to check the document.
                Text(
                    text = stringResource(rule),
                    modifier = Modifier.padding(HtSpace.lg),
                    color = VelsaTec.colors.onSurface,
                    style = VelsaTec.type.bodyMedium,
                )
                Text(
                    text = stringResource(R.string.check_document),
                    modifier = Modifier.padding(start = HtSpace.lg, end = HtSpace.lg, bottom = HtSpace.md),
                    color = VelsaTec.colors.onSurfaceMuted,
                    style = VelsaTec.type.bodySmall,
                )
                current.templateRef.sources.forEach { source ->
                    HtSettingsRow(
                        title = source.title,
                        subtitle = source.url.removePrefix("https://").substringBefore('/'),
                        leading = Icons.AutoMirrored.Rounded.OpenInNew,
                        onClick = { ctx.openUrl(source.url) },
                        showDivider = false,
                    )
                }
            }
        }

        HtSettingsSection(stringResource(R.string.detail_history)) {
            // An empty history shows one placeholder row, and the loop below then draws nothing.
            if (history.isEmpty()) {
                HtSettingsRow(
                    title = stringResource(R.string.detail_history_empty),
                    leading = Icons.Rounded.History,
                    showDivider = false,
                )
            }
            // completedAt holds epoch milliseconds and becomes a date in the device's time zone.
            // The due date is shown next to it as stored.
            history.forEachIndexed { index, occ ->
                val day = Instant.ofEpochMilli(occ.completedAt)
                    .atZone(ZoneId.systemDefault()).toLocalDate()
                HtSettingsRow(
                    title = stringResource(R.string.detail_history_done, Format.shortDate(day, res)),
                    subtitle = stringResource(R.string.detail_history_due, Format.shortDate(occ.dueDate, res)),
                    leading = Icons.Rounded.Check,
                    showDivider = index < history.lastIndex,
                )
            }
        }

        // The final spacer adds the navigation-bar inset plus x4l, so the last history row can
        // scroll clear of the system bar.
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(HtSpace.x4l))
    }

        // Status-bar scrim over the scrolled content.
        Box(
            Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(scrim),
        )
    }

    // Rolling.next is evaluated on every recomposition while the dialog shows, but only the first
    // result seeds newDate.
    if (askNewDate) {
        // The suggestion is Rolling's: the date it asks for, or the due it advances to. Finish
        // falls back to ten years after the current due date.
        val suggested = when (val roll = Rolling.next(
            current.templateRef,
            current.paramMap,
            current.dueDate,
            current.anchorDate,
            current.recurrence,
            today,
        )) {
            is Roll.AskNewDate -> roll.suggested
            is Roll.Next -> roll.due
            else -> current.dueDate.plusYears(10)
        }
        // remember has no key here, so edits survive recompositions. Closing the dialog drops this
        // state, so reopening it starts again from a fresh suggestion.
        var newDate by remember { mutableStateOf(suggested) }
        // Dismissing only clears the flag. Confirming clears it before finish, so the dialog
        // closes while the completion coroutine runs.
        HtDialog(
            onDismiss = { askNewDate = false },
            title = stringResource(R.string.renewed_title),
            confirmText = stringResource(R.string.save),
            onConfirm = {
                askNewDate = false
                finish(newDate)
            },
            dismissText = stringResource(R.string.cancel),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(HtSpace.md)) {
                Text(
                    text = stringResource(R.string.renewed_body),
                    style = VelsaTec.type.bodyMedium,
                )
                // The field starts at the suggested date and writes each change back into newDate,
                // which confirm passes to finish.
                DateField(
                    label = stringResource(R.string.field_document_expiry),
                    date = newDate,
                    onChange = { newDate = it },
                    supporting = stringResource(R.string.renewed_suggested),
                )
            }
        }
    }

    // Confirming starts the deletion. Dismissing just clears the flag.
    if (confirmDelete) {
        HtDialog(
            onDismiss = { confirmDelete = false },
            title = stringResource(R.string.delete_title, current.title),
            confirmText = stringResource(R.string.delete),
            onConfirm = {
                confirmDelete = false
                scope.launch {
                    // A null result from delete ends the coroutine with no snackbar and no
                    // navigation. Otherwise the removed object is kept for restore.
                    val removed = app.repository.delete(current.id) ?: return@launch
                    val message = res.getString(R.string.deleted, current.title)
                    val undo = res.getString(R.string.undo)
                    val result = snackbar.showSnackbar(message, undo, duration = SnackbarDuration.Long)
                    // Undo restores the removed deadline and stays on this screen. Any other
                    // snackbar outcome leaves through onBack.
                    if (result == SnackbarResult.ActionPerformed) {
                        app.repository.restore(removed)
                    } else {
                        onBack() // there is nothing left to show
                    }
                }
            },
            dismissText = stringResource(R.string.cancel),
        ) {}
    }
}

/** The closing instruction under the mark-as-done button. */
@Composable
private fun doneHint(deadline: Deadline): String = when {
    // PRINTED is tested first, so a printed-date deadline with a recurrence still gets the
    // document hint. COMPUTE, or any non-null recurrence, gets the roll hint. Everything else gets
    // the one-time hint.
    deadline.templateRef.mode == DueMode.PRINTED -> stringResource(R.string.done_hint_document)
    deadline.templateRef.mode == DueMode.COMPUTE || deadline.recurrence != null ->
        stringResource(R.string.done_hint_roll)
    else -> stringResource(R.string.done_hint_once)
}

/** The "Repeats" fact: what the sequence behind this deadline is. */
@Composable
private fun repeatText(deadline: Deadline): String {
    val res = LocalResources.current
    // The when has no else branch, so these three branches cover every DueMode value.
    return when (deadline.templateRef.mode) {
        DueMode.COMPUTE -> stringResource(R.string.detail_repeat_rule)
        DueMode.PRINTED -> stringResource(R.string.detail_repeat_document)
        // Only USER mode uses the deadline's own recurrence for this label. The other modes use
        // fixed strings.
        DueMode.USER -> recurrenceLabel(deadline.recurrence, res)
    }
}
