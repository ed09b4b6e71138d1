/*
 * Compose screens for browsing and editing subjects and the deadlines grouped under them. The
 * overview grid groups subjects by kind and shows a summary of each subject's deadlines. Tapping a
 * tile calls onOpen with the subject id, and the value 0 stands for the group of unassigned
 * deadlines. SubjectScreen filters deadlines by the same rule to list either one subject's
 * deadlines or that group. All screens read live lists from app.repository flows.
 * SubjectEditScreen loads an existing subject once into saveable form state, then writes a whole
 * Subject back on save.
 */
package app.velsatec.entro.ui.screens

import android.content.res.Resources
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velsatec.design.components.*
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtHue
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.data.db.SubjectKind
import app.velsatec.entro.rules.VehicleCategory
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.rememberToday
import app.velsatec.entro.ui.components.*

import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.launch

/**
 * Maps a kind to its singular label resource. The when is an exhaustive expression, so adding a
 * SubjectKind entry stops compilation until it is mapped here.
 */
fun kindLabel(k: SubjectKind) = when (k) {
    SubjectKind.VEHICLE -> R.string.kind_vehicle
    SubjectKind.PERSON -> R.string.kind_person
    SubjectKind.HOME -> R.string.kind_home
    SubjectKind.OTHER -> R.string.kind_other
}

/**
 * Plural section title for a kind, used for the section headers in the overview grid.
 */
fun kindSection(k: SubjectKind) = when (k) {
    SubjectKind.VEHICLE -> R.string.kinds_vehicles
    SubjectKind.PERSON -> R.string.kinds_people
    SubjectKind.HOME -> R.string.kinds_home
    SubjectKind.OTHER -> R.string.kinds_other
}

/**
 * Label resource for a vehicle category, used in the detail subtitle and in the edit form's
 * category options.
 */
fun vehicleLabel(v: VehicleCategory) = when (v) {
    VehicleCategory.CAR -> R.string.veh_car
    VehicleCategory.MOTORCYCLE -> R.string.veh_motorcycle
    VehicleCategory.MOPED -> R.string.veh_moped
    VehicleCategory.LIGHT_TRUCK -> R.string.veh_light_truck
    VehicleCategory.YEARLY -> R.string.veh_yearly
}

/** Extra line for the detail header, depending on the subject kind. */
@Composable
fun subjectDetail(s: Subject): String {
    // Resources are read from the composition because the Format helpers take Resources rather
    // than a context.
    val res = LocalResources.current
    // The first part always starts as the kind label, so a subject with no extra data still yields
    // one part and no separator.
    val parts = mutableListOf(stringResource(kindLabel(s.kind)))
    if (s.kind == SubjectKind.VEHICLE) {
        // The category is stored as an enum name string. valueOf throws on an unknown name, and
        // runCatching turns that into null, so the generic kind label stays. "CAR", for example,
        // replaces it with the car label.
        s.vehicleCategory?.let { runCatching { VehicleCategory.valueOf(it) }.getOrNull() }?.let {
            parts[0] = stringResource(vehicleLabel(it))
        }
        // Registration is stored as ISO year-month text such as "2019-04". Text that does not
        // parse is skipped silently instead of failing the screen.
        s.registration?.let { runCatching { YearMonth.parse(it) }.getOrNull() }?.let {
            parts += stringResource(R.string.subject_registered, Format.monthYear(it, res))
        }
    }
    if (s.kind == SubjectKind.PERSON) {
        s.birthDate?.let { parts += stringResource(R.string.subject_born, Format.shortDate(it, res)) }
    }
    // Parts are joined with " · ", so one part gives no separator and a vehicle with a
    // registration gives two segments.
    return parts.joinToString(" · ")
}

/** One-line summary for an overview tile: the deadline count and,
 *  if there is one, the next due date. */
fun subjectsSummary(res: Resources, list: List<Deadline>): String {
    // Picks the deadline with the earliest due date. On an empty list this is null, so only the
    // count is returned.
    val next = list.minByOrNull { it.dueDate }
    // list.size is passed both as the plural quantity and as the format argument, so an empty list
    // still gets the grammatically correct zero form.
    val count = res.getQuantityString(R.plurals.count_deadlines, list.size, list.size)
    return if (next == null) {
        count
    } else {
        res.getString(
            R.string.subject_tile_summary,
            count,
            Format.dayMonth(next.dueDate, res),
        )
    }
}

/** Subjects overview.
 *  Subjects are grouped by kind; every tile carries a summary of its
 *  deadlines with the next due date. Deadlines not assigned to any
 *  subject live in the "None" tile below; without such deadlines the
 *  tile doesn't exist at all. */
@Composable
fun SubjectsScreen(
    pad: PaddingValues,
    onOpen: (Long) -> Unit,
    onSettings: () -> Unit,
    onAddSubject: () -> Unit,
) {
    val app = LocalApp.current
    val res = LocalResources.current
    // The initial value is null rather than an empty list, so "not loaded yet" can be told apart
    // from "no subjects" and the empty state doesn't flash on first frame.
    val subjects by app.repository.subjects.collectAsStateWithLifecycle(initialValue = null)
    val deadlines by app.repository.deadlines.collectAsStateWithLifecycle(initialValue = emptyList())
    val gridState = rememberLazyGridState()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // pixel. The bar collapses as soon as the grid moves at all.
    val collapsed by remember {
        derivedStateOf {
            gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0
        }
    }

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(R.string.nav_subjects),
            collapsed = collapsed,
            actions = {
                HtIconButton(
                    Icons.Rounded.PersonAdd,
                    stringResource(R.string.subject_add),
                    onClick = onAddSubject,
                )
                HtIconButton(
                    Icons.Rounded.Settings,
                    stringResource(R.string.settings),
                    onClick = onSettings,
                )
            },
        )
        val subjectList = subjects
        // Returning from the Column lambda keeps the top bar drawn while the body stays blank
        // until subjects arrive.
        if (subjectList == null) return@Column // calm not-yet-loaded frame

        // The empty state needs both lists empty. With no subjects but some unassigned deadlines,
        // the grid still shows, holding only the "None" tile.
        if (subjectList.isEmpty() && deadlines.isEmpty()) {
            HtEmptyState(
                title = stringResource(R.string.subjects_empty_title),
                body = stringResource(R.string.subjects_empty_body),
                icon = { Icon(Icons.Rounded.PersonAdd, contentDescription = null) },
                actionLabel = stringResource(R.string.subject_add),
                onAction = onAddSubject,
            )
            return@Column
        }
        // Adaptive columns fit as many 156dp-minimum tracks as the width allows. For example,
        // 400dp gives two columns, since three would need 468dp plus spacing. Only the bottom of
        // pad is applied, so the last row clears the bottom bar.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 156.dp),
            state = gridState,
            contentPadding = PaddingValues(
                start = HtSpace.lg,
                end = HtSpace.lg,
                bottom = pad.calculateBottomPadding() + HtSpace.lg,
            ),
            verticalArrangement = Arrangement.spacedBy(HtSpace.md),
            horizontalArrangement = Arrangement.spacedBy(HtSpace.md),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Grouped by type: each section starts at the leading edge with its own header.
            SubjectKind.entries.forEach { kind ->
                val group = subjectList.filter { it.kind == kind }
                if (group.isNotEmpty()) {
                    // Header keys are strings, so they never clash with the Long subject ids.
                    // Spanning maxLineSpan forces each kind to start on a fresh row.
                    item(key = "h-$kind", span = { GridItemSpan(maxLineSpan) }) {
                        HtSectionHeader(
                            stringResource(kindSection(kind)),
                            topPadding = HtSpace.xs,
                        )
                    }
                    // Each tile's summary counts only the deadlines whose subjectId equals this
                    // subject's id.
                    items(group, key = { it.id }) { s ->
                        HtCategoryTile(
                            title = s.name,
                            hue = htHueFor(s.name),
                            motif = htMotifFor(s.name),
                            onClick = { onOpen(s.id) },
                            modifier = Modifier.height(112.dp),
                            summary = subjectsSummary(res, deadlines.filter { it.subjectId == s.id }),
                        )
                    }
                }
            }
            // Only once deadlines exist that are assigned to no (longer
            // existing) subject does the quiet "None" tile appear —
            // otherwise it doesn't even exist.
            val ungrouped = deadlines.filter { d ->
                d.subjectId == null || subjectList.none { it.id == d.subjectId }
            }
            // Deadlines with a null subjectId, or pointing at an id not in subjectList, are
            // gathered here. This is the same rule SubjectScreen applies for id 0, so the tile's
            // count matches the list it opens.
            if (ungrouped.isNotEmpty()) {
                // This header uses the same kinds_other text as the OTHER kind's section, so both
                // sections show the same title.
                item(key = "h-none", span = { GridItemSpan(maxLineSpan) }) {
                    HtSectionHeader(stringResource(R.string.kinds_other), topPadding = HtSpace.xs)
                }
                // Opens with id 0, the same value SubjectScreen reads as "no subject" and the edit
                // screen reads as "new subject".
                item(key = "none") {
                    HtCategoryTile(
                        title = stringResource(R.string.subject_none_tile),
                        hue = HtHue.Sage,
                        motif = HtMotif.Sun,
                        onClick = { onOpen(0L) },
                        modifier = Modifier.height(112.dp),
                        summary = subjectsSummary(res, ungrouped),
                    )
                }
            }
        }
    }
}

/** One category.
 *  The top bar shows the name and the subject details; below, a header
 *  with artwork, name and deadline count, then the deadlines that belong
 *  here, sorted by due date, closing with the "Add deadline" button. */
@Composable
fun SubjectScreen(
    id: Long,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
    onEdit: () -> Unit,
    onAdd: () -> Unit,
) {
    val app = LocalApp.current
    // Unlike the overview, this starts from an empty list, so subject is null until the flow emits
    // and the top bar briefly shows the "None" title.
    val subjects by app.repository.subjects.collectAsStateWithLifecycle(initialValue = emptyList())
    val deadlines by app.repository.deadlines.collectAsStateWithLifecycle(initialValue = emptyList())
    // today is passed to every DeadlineRow so all rows compare due dates against the same day.
    val today = rememberToday()

    // id 0 = the quiet "None" category: deadlines assigned to no subject.
    val subject = subjects.find { it.id == id }
    // For id 0, this is the overview's unassigned rule; otherwise it is an exact id match.
    // sortedBy is stable, so deadlines with equal due dates keep the repository's order.
    val entries = deadlines.filter {
        if (id == 0L) it.subjectId == null || subjects.none { s -> s.id == it.subjectId } else it.subjectId == id
    }.sortedBy { it.dueDate }

    val listState = rememberLazyListState()
    // Collapses only once the first item has scrolled fully off, unlike the overview, which also
    // checks the scroll offset.
    val collapsed by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    Column(Modifier.fillMaxSize()) {
        // When no subject matches the id (id 0 or a removed subject), the bar shows the "None"
        // title with no subtitle and no edit action.
        HtTopBar(
            title = subject?.name ?: stringResource(R.string.subject_none_tile),
            subtitle = subject?.let { subjectDetail(it) },
            style = HtTopBarStyle.Compact,
            collapsed = collapsed,
            onBack = onBack,
            backLabel = stringResource(R.string.back),
            actions = {
                if (subject != null) {
                    HtIconButton(Icons.Rounded.Edit, stringResource(R.string.subject_edit), onClick = onEdit)
                }
            },
        )
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(bottom = HtSpace.x4l),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Header: artwork, name and deadline count.
            subject?.let { s ->
                item(key = "head") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = HtSpace.gutter, vertical = HtSpace.lg),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HtArtworkPlaceholder(s.name, size = 72.dp)
                        Spacer(Modifier.width(HtSpace.lg))
                        Column(Modifier.weight(1f)) {
                            Text(
                                s.name,
                                style = VelsaTec.type.headlineSmall,
                                color = VelsaTec.colors.onSurface,
                            )
                            // The count reflects the filtered entries, which are the same rows
                            // listed below.
                            Text(
                                pluralStringResource(R.plurals.count_deadlines, entries.size, entries.size),
                                style = VelsaTec.type.bodyMedium,
                                color = VelsaTec.colors.onSurfaceMuted,
                            )
                        }
                    }
                }
            }
            // Shown instead of rows when nothing matches. For a real subject, the add button still
            // follows it.
            if (entries.isEmpty()) {
                item(key = "empty") {
                    HtEmptyState(
                        title = stringResource(R.string.subject_no_deadlines),
                        body = stringResource(R.string.subject_no_deadlines_body),
                    )
                }
            }
            // The index is used only to skip the divider after the last row. The divider lives
            // inside the row's own item, so it moves and animates with that row.
            entries.forEachIndexed { idx, d ->
                item(key = d.id) {
                    DeadlineRow(d, null, today, onClick = { onOpen(d.id) })
                    if (idx < entries.lastIndex) {
                        HtDivider(
                            startInset = HtSpace.gutter + 40.dp + HtSpace.md +
                                2.dp,
                        )
                    }
                }
            }
            // Only a real subject gets the add button, and its label includes the subject's name.
            // The "None" group has no add action.
            if (subject != null) {
                item(key = "add") {
                    HtButton(
                        text = stringResource(R.string.subject_add_deadline, subject.name),
                        onClick = onAdd,
                        style = HtButtonStyle.Tonal,
                        leadingIcon = Icons.Rounded.Add,
                        modifier = Modifier.padding(
                            horizontal = HtSpace.gutter,
                            vertical = HtSpace.xl,
                        ),
                    )
                }
            }
        }
    }
}

/** Create or edit subject.
 *  A single flow: first the kind (chips), then the matching
 *  fields — vehicle category and registration date for vehicles, birthday
 *  for people. */
@Composable
fun SubjectEditScreen(
    id: Long,
    initialKind: String,
    onDone: () -> Unit,
    onDeleted: () -> Unit,
) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Starts as true for a new subject (id 0), so the effect never loads anything. It is saved
    // across recreation, so after rotation the user's unsaved edits are not overwritten by the
    // stored subject.
    var loaded by rememberSaveable { mutableStateOf(id == 0L) }
    // An unknown or empty initialKind string falls back to VEHICLE.
    var kind by rememberSaveable {
        mutableStateOf(
            runCatching { SubjectKind.valueOf(initialKind) }.getOrDefault(SubjectKind.VEHICLE),
        )
    }
    var name by rememberSaveable { mutableStateOf("") }
    var vehicle by rememberSaveable { mutableStateOf(VehicleCategory.CAR) }
    // Registration and birth date are held as ISO strings and parsed only where a field shows them
    // or on save.
    var registration by rememberSaveable { mutableStateOf<String?>(null) }
    var birth by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: after recreation, deleting resets to false and existing is null until the
    // effect below fetches it again.
    var deleting by remember { mutableStateOf(false) }
    var existing by remember { mutableStateOf<Subject?>(null) }

    // Keyed on id, so the load reruns only if the screen is reused for a different subject.
    LaunchedEffect(id) {
        if (id != 0L && !loaded) {
            // If getSubject returns null, loaded stays false and the form keeps its defaults.
            app.repository.getSubject(id)?.let { s ->
                existing = s
                kind = s.kind
                name = s.name
                // An unreadable stored category falls back to CAR, matching the form's default.
                vehicle = s.vehicleCategory?.let { runCatching { VehicleCategory.valueOf(it) }.getOrNull() }
                    ?: VehicleCategory.CAR
                registration = s.registration
                birth = s.birthDate?.toString()
                loaded = true
            }
        } else if (id != 0L) {
            existing = app.repository.getSubject(id)
        }
    }

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(if (id == 0L) R.string.subject_new else R.string.subject_edit),
            style = HtTopBarStyle.Compact,
            onBack = onDone,
            backLabel = stringResource(R.string.back),
        )
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = HtSpace.gutter),
            verticalArrangement = Arrangement.spacedBy(HtSpace.lg),
        ) {
            Spacer(Modifier.height(HtSpace.xs))
            Text(
                stringResource(R.string.subject_kind),
                style = VelsaTec.type.labelLarge,
                color = VelsaTec.colors.onSurfaceMuted,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Switching kind does not clear vehicle, registration or birth. Those values stay
                // in state and are dropped only at save time if they don't fit the chosen kind.
                SubjectKind.entries.forEach { k ->
                    HtChip(
                        stringResource(kindLabel(k)),
                        selected = kind == k,
                        onClick = { kind = k },
                    )
                }
            }

            // The placeholder follows the currently selected kind, so it changes as soon as
            // another chip is tapped.
            val namePlaceholder = stringResource(
                when (kind) {
                    SubjectKind.VEHICLE -> R.string.subject_name_hint_vehicle
                    SubjectKind.PERSON -> R.string.subject_name_hint_person
                    SubjectKind.HOME -> R.string.subject_name_hint_home
                    SubjectKind.OTHER -> R.string.subject_name_hint_other
                },
            )
            HtTextField(
                value = name, onValueChange = { name = it },
                label = stringResource(R.string.subject_name),
                modifier = Modifier.fillMaxWidth(),
                placeholder = namePlaceholder,
            )

            if (kind == SubjectKind.VEHICLE) {
                ChoiceField(
                    label = stringResource(R.string.field_vehicle_category),
                    selected = vehicle,
                    options = VehicleCategory.entries.map { it to stringResource(vehicleLabel(it)) },
                    onSelect = { vehicle = it },
                )
                MonthYearField(
                    label = stringResource(R.string.field_registration),
                    month = registration?.let { YearMonth.parse(it) },
                    onChange = { registration = it.toString() },
                    supporting = stringResource(R.string.field_registration_hint),
                )
            }
            if (kind == SubjectKind.PERSON) {
                DateField(
                    label = stringResource(R.string.field_birth_date),
                    date = birth?.let { LocalDate.parse(it) },
                    onChange = { birth = it.toString() },
                    supporting = stringResource(R.string.field_birth_date_hint),
                )
            }

            Spacer(Modifier.height(HtSpace.sm))
            HtButton(
                stringResource(R.string.save),
                onClick = {
                    scope.launch {
                        // A birth date is kept only for people. For any other kind it is saved as
                        // null even if one was entered earlier.
                        val birthDate = if (kind == SubjectKind.PERSON) birth?.let { LocalDate.parse(it) } else null
                        // id 0 is passed through for a new subject. createdAt is preserved from
                        // the loaded row when editing; otherwise it is the current time.
                        app.repository.saveSubject(
                            Subject(
                                id = id,
                                kind = kind,
                                name = name.trim(),
                                vehicleCategory = if (kind == SubjectKind.VEHICLE) vehicle.name else null,
                                registration = if (kind == SubjectKind.VEHICLE) registration else null,
                                birthDate = birthDate,
                                createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                            ),
                        )
                        // Called inside the coroutine after saveSubject returns, so navigation
                        // happens only after the write.
                        onDone()
                    }
                },
                enabled = name.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Deleting only makes sense for a stored subject, so a new one gets no delete button.
            if (id != 0L) {
                HtButton(
                    stringResource(R.string.subject_delete),
                    onClick = { deleting = true },
                    style = HtButtonStyle.Text,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            // Adds the navigation-bar inset plus xl, so the last button can scroll clear of system
            // UI.
            Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(HtSpace.xl))
        }
    }

    if (deleting) {
        // The title uses the name currently in the field, not the stored one. The button labelled
        // Delete is wired to onDismiss: it closes the dialog, deletes existing if it was loaded,
        // then calls onDeleted. onDismissRequest only closes the dialog.
        HtDialog(
            onDismissRequest = { deleting = false },
            title = stringResource(R.string.subject_delete_title, name),
            dismissLabel = stringResource(R.string.delete),
            onDismiss = {
                deleting = false
                scope.launch { existing?.let { app.repository.deleteSubject(it) }; onDeleted() }
            },
            confirmLabel = stringResource(R.string.cancel),
            icon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
        )
    }
}
