/*
 * Holds every field of the form in saveable state, fills it once from the stored deadline or the
 * chosen subject, and draws nothing until that load is done. Each recomposition then derives auto,
 * the date worked out by TemplateRules or else a document suggestion, and due, the user's date
 * when set and auto otherwise. Template fields write into the params map through put, which feeds
 * both the computation and the JSON saved with the deadline. save turns the state into a copy of
 * the stored or a new deadline, hands it to the repository and goes back.
 */
package app.velsatec.entro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtChip
import app.velsatec.design.components.HtTextField
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.rules.BoilerFuel
import app.velsatec.entro.rules.Documents
import app.velsatec.entro.rules.Recurrence
import app.velsatec.entro.rules.VehicleCategory
import app.velsatec.entro.templates.Category
import app.velsatec.entro.templates.DueMode
import app.velsatec.entro.templates.Params
import app.velsatec.entro.templates.Template
import app.velsatec.entro.templates.TemplateRules
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.LocalSnackbar
import app.velsatec.entro.ui.components.ChoiceField
import app.velsatec.entro.ui.components.DateField
import app.velsatec.entro.ui.components.LeadTimeChips
import app.velsatec.entro.ui.components.MonthYearField
import app.velsatec.entro.ui.components.TimeField
import app.velsatec.entro.ui.components.categoryStyle
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * Add or edit a deadline. A new one ([id] 0) starts from [template] and the settings' leads,
 * and from [subject] when one is given (its vehicle category, registration and birth date fill
 * the matching [Params]); an existing one loads with its own template. The fields follow the
 * template: computed dates ([TemplateRules]) and document suggestions ([Documents]) show as a
 * preview the user may override; printed and user dates are typed.
 */
@Composable
fun EditScreen(id: Long, template: Template, subject: Long, onBack: () -> Unit) {
    val app = LocalApp.current
    val res = LocalResources.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val settings by app.settings.state.collectAsStateWithLifecycle()
    // Starts empty until the repository's first list arrives; it fills the subject picker at the
    // bottom.
    val subjects by app.repository.subjects.collectAsStateWithLifecycle(emptyList())

    // Saveable, so edits survive recreation and a second load does not overwrite them.
    var loaded by rememberSaveable { mutableStateOf(false) }
    var tpl by rememberSaveable { mutableStateOf(template) }
    var title by rememberSaveable {
        // Read once at first composition: a blank template starts with no title and any other with
        // its localized name, which is also used at save when the field is left empty.
        mutableStateOf(if (template == Template.BLANK) "" else res.getString(templateTitle(template)))
    }
    var category by rememberSaveable { mutableStateOf(template.category) }
    var params by rememberSaveable { mutableStateOf(emptyMap<String, String>()) }
    // The date the user picked or typed; null leaves the computed or suggested one.
    var date by rememberSaveable { mutableStateOf<LocalDate?>(null) }
    // The document's issue date, only for the suggestion; it is not stored.
    var issue by rememberSaveable { mutableStateOf<LocalDate?>(null) }
    var workOut by rememberSaveable { mutableStateOf(false) }
    var dueTime by rememberSaveable { mutableStateOf<LocalTime?>(null) }
    var recurUnit by rememberSaveable { mutableStateOf(template.defaultRecurrence?.unit) }
    var recurEvery by rememberSaveable { mutableIntStateOf(template.defaultRecurrence?.every ?: 1) }
    // Settings leads plus the template's extra ones, as a set so a day in both appears once; say
    // defaults 30 and 7 with extras 7 and 1 give {30, 7, 1}.
    var leads by rememberSaveable { mutableStateOf((settings.defaultLeads + template.extraLeadDays).toSet()) }
    // Kept as text for the field and parsed only at save.
    var grace by rememberSaveable { mutableStateOf("${template.graceDays}") }
    var amount by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    // A subject of 0 means none and becomes null.
    var subjectId by rememberSaveable { mutableStateOf(subject.takeIf { it != 0L }) }
    // Plain remember: fetched again after recreation, it supplies anchor, createdAt and archived.
    var existing by remember { mutableStateOf<Deadline?>(null) }

    // Runs at first composition and again after recreation, because plain remembered state is lost
    // then. existing is fetched each time, but once loaded is true the saved field values are kept
    // instead of being replaced by the stored ones.
    LaunchedEffect(id) {
        existing = if (id != 0L) app.repository.getDeadline(id) else null
        if (loaded) return@LaunchedEffect
        val d = existing
        if (d != null) {
            tpl = d.templateRef
            title = d.title
            category = d.category
            params = d.paramMap
            // A date equal to the computed one is not an override.
            date = d.dueDate.takeIf { it != TemplateRules.compute(d.templateRef, d.paramMap) }
            dueTime = d.dueTime
            recurUnit = d.recurUnit
            recurEvery = d.recurEvery
            leads = d.leads.toSet()
            grace = "${d.graceDays}"
            // Turns the stored cents back into the text the amount field edits.
            amount = Format.amountInput(d.amountCents, res)
            notes = d.notes
            subjectId = d.subjectId
        } else {
            // A new deadline takes the subject's non-null vehicle category, registration and birth
            // date as its starting params, the birth date as ISO text.
            app.repository.getSubject(subject)?.let { s ->
                params = listOfNotNull(
                    s.vehicleCategory?.let { Params.VEHICLE to it },
                    s.registration?.let { Params.REGISTRATION to it },
                    s.birthDate?.let { Params.BIRTH to it.toString() },
                ).toMap()
            }
        }
        loaded = true
    }
    // Nothing is drawn until the load is done, so the fields never show defaults that the load
    // then replaces.
    if (!loaded) return

    // null removes the key; any other value is stored through toString, so a YearMonth for March
    // 2024 becomes 2024-03 and a Boolean becomes true or false.
    fun put(key: String, value: Any?) {
        params = if (value == null) params - key else params + (key to value.toString())
    }
    // Unparsable text gives null instead of throwing, and the field then shows empty.
    fun day(key: String) = params[key]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    fun month(key: String) = params[key]?.let { runCatching { YearMonth.parse(it) }.getOrNull() }

    // The template's computed date wins; only when TemplateRules gives null is the document
    // suggestion tried, and that needs both a birth and an issue date.
    val auto = TemplateRules.compute(tpl, params) ?: suggestion(tpl, params, issue)
    val due = date ?: auto

    // With no due date it shows a snackbar and writes nothing, leaving the screen open.
    fun save() = scope.launch {
        if (due == null) {
            snackbar.showSnackbar(res.getString(R.string.edit_missing_date))
            return@launch
        }
        // A new deadline's anchor is its due date (the constructor's default).
        val base = existing ?: Deadline(template = tpl.id, category = category, title = "", dueDate = due)
        // Fields not listed here come from base, so an existing deadline keeps its id, template
        // id, anchorDate, archived flag and timestamps.
        app.repository.save(
            base.copy(
                subjectId = subjectId,
                category = category,
                title = title.trim().ifEmpty { res.getString(templateTitle(tpl)) },
                dueDate = due,
                dueTime = dueTime,
                recurUnit = recurUnit,
                recurEvery = recurEvery,
                graceDays = grace.toIntOrNull() ?: 0,
                amountCents = Format.parseAmount(amount),
                notes = notes.trim(),
                paramsJson = Deadline.encodeParams(params),
                leadDays = Deadline.encodeLeads(leads.sortedDescending()),
            ),
        )
        // Runs after repository.save returns, in the same coroutine, so the screen closes only
        // once the save call is done.
        onBack()
    }

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(if (id == 0L) R.string.edit_new else R.string.edit_title),
            subtitle = stringResource(templateTitle(tpl)),
            style = HtTopBarStyle.Compact,
            onBack = onBack,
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
            HtTextField(
                value = title, onValueChange = { title = it },
                label = stringResource(R.string.field_title),
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(templateTitle(tpl)),
            )

            // The template's own fields.
            when (tpl) {
                Template.REVISIONE -> {
                    // The vehicle is stored by enum name; the selection shown is what
                    // TemplateRules reads back from params.
                    ChoiceField(
                        label = stringResource(R.string.field_vehicle_category),
                        options = VehicleCategory.entries.map { it to stringResource(vehicleLabel(it)) },
                        selected = TemplateRules.vehicle(params),
                        onSelect = { put(Params.VEHICLE, it.name) },
                    )
                    MonthYearField(
                        label = stringResource(R.string.field_registration),
                        month = month(Params.REGISTRATION),
                        onChange = { put(Params.REGISTRATION, it) },
                        supporting = stringResource(R.string.field_registration_hint),
                    )
                    MonthYearField(
                        label = stringResource(R.string.field_last_revisione),
                        month = month(Params.LAST),
                        onChange = { put(Params.LAST, it) },
                        supporting = stringResource(R.string.field_last_revisione_hint),
                    )
                    // Selected while no last-revision month is stored; tapping it removes that
                    // month, and picking a month in the field above deselects it again.
                    HtChip(
                        label = stringResource(R.string.field_no_revisione_yet),
                        selected = Params.LAST !in params,
                        onClick = { put(Params.LAST, null) },
                    )
                }
                Template.BOLLO -> MonthYearField(
                    label = stringResource(R.string.field_bollo_expiry),
                    month = month(Params.EXPIRY_MONTH),
                    onChange = { put(Params.EXPIRY_MONTH, it) },
                    supporting = stringResource(R.string.field_bollo_expiry_hint),
                )
                Template.CALDAIA -> {
                    DateField(stringResource(R.string.field_last_check), day(Params.LAST_DATE), { put(Params.LAST_DATE, it) })
                    // GAS shows when no fuel is stored, yet nothing is written until the user
                    // picks one.
                    ChoiceField(
                        label = stringResource(R.string.field_fuel),
                        options = BoilerFuel.entries.zip(
                            listOf(R.string.fuel_gas, R.string.fuel_liquid_solid, R.string.fuel_heat_pump),
                        ) { f, s -> f.name to stringResource(s) },
                        selected = params[Params.FUEL] ?: BoilerFuel.GAS.name,
                        onSelect = { put(Params.FUEL, it) },
                    )
                    // Stores the text true or false; turning it off keeps the key with false
                    // rather than removing it.
                    HtChip(
                        label = stringResource(R.string.field_boiler_big),
                        selected = params[Params.BIG] == "true",
                        onClick = { put(Params.BIG, params[Params.BIG] != "true") },
                    )
                    Hint(stringResource(R.string.field_boiler_hint))
                    // Only digits are kept, and clearing the field removes the key, so the
                    // placeholder shows the interval TemplateRules derives from the other params.
                    HtTextField(
                        value = params[Params.YEARS].orEmpty(),
                        onValueChange = { put(Params.YEARS, it.filter(Char::isDigit).ifEmpty { null }) },
                        label = stringResource(R.string.field_interval_years),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "${TemplateRules.boilerYears(params)}",
                    )
                }
                Template.TAGLIANDO -> {
                    DateField(stringResource(R.string.field_last_service), day(Params.LAST_DATE), { put(Params.LAST_DATE, it) })
                    HtTextField(
                        value = params[Params.MONTHS].orEmpty(),
                        onValueChange = { put(Params.MONTHS, it.filter(Char::isDigit).ifEmpty { null }) },
                        label = stringResource(R.string.field_service_every),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "${TemplateRules.serviceMonths(params)}",
                    )
                }
                // AB shows when no group is stored, the same default suggestion uses.
                Template.PATENTE -> ChoiceField(
                    label = stringResource(R.string.field_licence_group),
                    options = Documents.LicenceGroup.entries.zip(
                        listOf(R.string.licence_ab, R.string.licence_c, R.string.licence_d),
                    ) { g, s -> g.name to stringResource(s) },
                    selected = params[Params.GROUP] ?: Documents.LicenceGroup.AB.name,
                    onSelect = { put(Params.GROUP, it) },
                )
                Template.CARTA_IDENTITA -> {
                    val paper = params[Params.PAPER] == "true"
                    // takeIf turns false into null, which removes the key, so only a paper card
                    // stores PAPER.
                    ChipPair(R.string.card_cie, R.string.card_paper, paper) { put(Params.PAPER, it.takeIf { it }) }
                    if (paper) Hint(stringResource(R.string.card_paper_warning), error = true)
                    // The second chip means there is no printed date to type: it clears any typed
                    // date so the suggestion from the issue and birth dates shows, and it hides
                    // the printed date field.
                    ChipPair(R.string.card_have_date, R.string.card_no_date, workOut) {
                        workOut = it
                        if (it) date = null
                    }
                }
                else -> {}
            }

            // The printed or typed date, then the dates a document's suggestion needs.
            if (tpl.mode != DueMode.COMPUTE && !(tpl == Template.CARTA_IDENTITA && workOut)) {
                // Shown for every template not in COMPUTE mode, except an identity card whose date
                // is being worked out.
                val (label, hint) = printedLabels(tpl)
                DateField(stringResource(label), date, { date = it }, supporting = hint?.let { stringResource(it) })
            }
            // && binds tighter than ||, so licence and passport always get the issue and birth
            // fields, the identity card only while its date is worked out.
            if (tpl == Template.PATENTE || tpl == Template.PASSAPORTO || tpl == Template.CARTA_IDENTITA && workOut) {
                DateField(stringResource(R.string.field_issue_date), issue, { issue = it })
                // Labelled required only for the identity card, though suggestion needs a birth
                // date for all three.
                DateField(
                    stringResource(
                        if (tpl == Template.CARTA_IDENTITA) R.string.field_birth_date else R.string.field_birth_date_optional,
                    ),
                    day(Params.BIRTH),
                    { put(Params.BIRTH, it) },
                )
            }

            // The preview: the worked-out date, or for the policy the end of its grace.
            if (tpl.mode == DueMode.COMPUTE || tpl == Template.RC_AUTO || auto != null) {
                // For the policy the preview is its typed expiry plus the grace days, e.g. 10
                // March with grace 15 shows 25 March, and empty grace counts as 0; other templates
                // show auto.
                val shown = if (tpl == Template.RC_AUTO) date?.plusDays(grace.toLongOrNull() ?: 0L) else auto
                Column(verticalArrangement = Arrangement.spacedBy(HtSpace.xs)) {
                    Text(
                        stringResource(R.string.preview_title).uppercase(),
                        color = VelsaTec.colors.onSurfaceMuted,
                        style = VelsaTec.type.overline,
                    )
                    Text(
                        stringResource(
                            when {
                                // With nothing to show, the policy asks for its expiry date and
                                // other templates get the general missing line.
                                shown != null -> previewLabel(tpl)
                                tpl == Template.RC_AUTO -> R.string.preview_rc_missing
                                else -> R.string.preview_missing
                            },
                        ),
                        color = VelsaTec.colors.onSurface,
                        style = VelsaTec.type.bodyMedium,
                    )
                    shown?.let {
                        Text(Format.longDate(it, res), color = VelsaTec.colors.onSurface, style = VelsaTec.type.titleLarge)
                    }
                    // Computed templates have no printed date field, so their override date is
                    // picked here.
                    if (tpl.mode == DueMode.COMPUTE) {
                        DateField(
                            stringResource(if (date == null) R.string.preview_other_date else R.string.preview_change),
                            date,
                            { date = it },
                            supporting = date?.let { stringResource(R.string.preview_overridden) },
                        )
                    }
                    // Reset appears only when a typed date hides a worked-out one; clearing it
                    // lets auto show again.
                    if (date != null && auto != null) {
                        HtButton(stringResource(R.string.preview_reset), onClick = { date = null }, style = HtButtonStyle.Text)
                    }
                }
            }

            // Without a time only the add button shows, and it starts the time at the settings'
            // reminder time.
            dueTime?.let { t -> TimeField(stringResource(R.string.field_time), t, { dueTime = it }) }
                ?: HtButton(
                    stringResource(R.string.field_add_time),
                    onClick = { dueTime = settings.reminderTime },
                    style = HtButtonStyle.Text,
                    icon = Icons.Rounded.Schedule,
                )
            // Category and repeat are editable only for USER templates; others keep the values set
            // at load.
            if (tpl.mode == DueMode.USER) {
                ChoiceField(
                    label = stringResource(R.string.field_category),
                    options = Category.entries.map { it to stringResource(categoryStyle(it).label) },
                    selected = category,
                    onSelect = { category = it },
                )
                val recurrence = recurUnit?.let { Recurrence(it, recurEvery) }
                // The current value, which may be null for no repeat, is appended so a stored
                // recurrence outside RECURRENCE_OPTIONS still has an option to show as selected.
                // Picking none clears the unit and resets the step to 1.
                ChoiceField(
                    label = stringResource(R.string.field_repeat),
                    options = (RECURRENCE_OPTIONS + recurrence).distinct().map { it to recurrenceLabel(it, res) },
                    selected = recurrence,
                    onSelect = {
                        recurUnit = it?.unit
                        recurEvery = it?.every ?: 1
                    },
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
                Text(
                    stringResource(R.string.field_reminders),
                    style = VelsaTec.type.labelLarge,
                    color = VelsaTec.colors.onSurfaceMuted,
                )
                LeadTimeChips(selected = leads, onChange = { leads = it })
                // The hint shows the reminder time from settings, which the lead chips above do
                // not change.
                Hint(stringResource(R.string.field_reminders_at, Format.time(settings.reminderTime, res)))
            }
            HtTextField(
                value = grace, onValueChange = { grace = it.filter(Char::isDigit) },
                label = stringResource(R.string.field_grace),
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(R.string.field_grace_hint),
            )
            // Free text here; Format.parseAmount turns it into cents at save.
            HtTextField(
                value = amount, onValueChange = { amount = it },
                label = stringResource(R.string.field_amount),
                modifier = Modifier.fillMaxWidth(),
                placeholder = if (tpl == Template.BOLLO) stringResource(R.string.field_amount_bollo_hint) else "",
            )
            HtTextField(
                value = notes, onValueChange = { notes = it },
                label = stringResource(R.string.field_notes),
                modifier = Modifier.fillMaxWidth(),
                placeholder = "",
            )
            // null comes first as the no-subject option, then each subject by id and name.
            ChoiceField(
                label = stringResource(R.string.field_subject),
                options = listOf<Pair<Long?, String>>(null to stringResource(R.string.subject_none)) +
                    subjects.map { it.id to it.name },
                selected = subjectId,
                onSelect = { subjectId = it },
            )

            Spacer(Modifier.height(HtSpace.sm))
            HtButton(stringResource(R.string.save), onClick = { save() }, modifier = Modifier.fillMaxWidth())
            // Keeps the button above the navigation bar.
            Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(HtSpace.xl))
        }
    }
}

/** A line of muted (or, for a warning, error-coloured) small text under a field. */
@Composable
private fun Hint(text: String, error: Boolean = false) {
    Text(
        text,
        color = if (error) VelsaTec.colors.error else VelsaTec.colors.onSurfaceMuted,
        style = VelsaTec.type.bodySmall,
    )
}

/** Two chips for one either-or choice: [first] is selected while [isSecond] is false. */
@Composable
private fun ChipPair(first: Int, second: Int, isSecond: Boolean, onChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
        // Each chip always reports its own side, so tapping the selected one reports the current
        // value again.
        HtChip(stringResource(first), selected = !isSecond, onClick = { onChange(false) })
        HtChip(stringResource(second), selected = isSecond, onClick = { onChange(true) })
    }
}

/** The label and hint of the printed or typed date field. */
private fun printedLabels(t: Template): Pair<Int, Int?> = when (t) {
    // RC_AUTO, PATENTE, the two card templates and PASSAPORTO get their own label and hint; any
    // other template gets the plain due-date label and no hint.
    Template.RC_AUTO -> R.string.field_policy_expiry to R.string.field_policy_expiry_hint
    Template.PATENTE -> R.string.field_licence_expiry to R.string.field_licence_expiry_hint
    Template.CARTA_IDENTITA, Template.TESSERA_SANITARIA -> R.string.field_card_expiry to R.string.field_card_expiry_hint
    Template.PASSAPORTO -> R.string.field_document_expiry to R.string.field_document_expiry_hint
    else -> R.string.field_due_date to null
}

/** The line above the preview's date. */
private fun previewLabel(t: Template): Int = when (t) {
    // Templates not listed here use the generic expiry line.
    Template.REVISIONE -> R.string.preview_revisione
    Template.BOLLO -> R.string.preview_bollo
    Template.RC_AUTO -> R.string.preview_rc
    Template.CALDAIA -> R.string.preview_caldaia
    Template.TAGLIANDO -> R.string.preview_tagliando
    Template.CARTA_IDENTITA -> R.string.preview_identity_card
    Template.PASSAPORTO -> R.string.preview_passport
    else -> R.string.preview_expires
}

/** The expiry [Documents] gives for a document template once the birth and [issue] dates are known. */
private fun suggestion(t: Template, p: Map<String, String>, issue: LocalDate?): LocalDate? {
    // A missing or unparsable birth date gives null, and so no suggestion.
    val birth = p[Params.BIRTH]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    if (birth == null || issue == null) return null
    return when (t) {
        // Electronic unless PAPER is exactly true, matching how the screen stores it.
        Template.CARTA_IDENTITA -> Documents.identityCardExpiry(birth, issue, electronic = p[Params.PAPER] != "true")
        Template.PASSAPORTO -> Documents.passportExpiry(birth, issue)
        // An absent or unknown group falls back to AB; runCatching keeps an unknown name from
        // throwing.
        Template.PATENTE -> Documents.licenceNextExpiry(
            p[Params.GROUP]?.let { runCatching { Documents.LicenceGroup.valueOf(it) }.getOrNull() }
                ?: Documents.LicenceGroup.AB,
            birth,
            issue,
        )
        else -> null
    }
}
