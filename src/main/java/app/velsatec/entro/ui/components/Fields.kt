/*
 * Builds the form inputs of the app in Compose. FieldButton draws a tappable bordered row showing
 * a label and a value, and the date, month-year, time and choice fields reuse it. Each of those
 * fields keeps a local showPicker flag that opens a dialog or bottom sheet. The new value goes out
 * through a callback only on confirm or row tap. The caller owns the value and must pass the
 * updated one back in for the field to show it. LeadTimeChips toggles advance-notice days with
 * labels from leadLabel, and PasswordField wraps a text field with a show/hide toggle.
 */
package app.velsatec.entro.ui.components

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.velsatec.design.components.HtBottomSheet
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtChip
import app.velsatec.design.components.HtDialog
import app.velsatec.design.components.HtDivider
import app.velsatec.design.components.HtIconButton
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSize
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.ui.Format
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.Month
import java.time.YearMonth
import java.time.ZoneOffset

/** Standard advance-notice options, in days before the due date. */
val LEAD_OPTIONS = listOf(180, 90, 60, 30, 14, 7, 3, 1, 0)

/**
 * A tappable field-style button: one component for every picker field.
 *
 * The whole row is the tap target, at least 56 dp tall, showing the label above the current
 * value (or the placeholder when no value is set).
 */
@Composable
fun FieldButton(
    label: String,
    value: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Rounded.ExpandMore,
    placeholder: String? = null,
    supporting: String? = null,
    isError: Boolean = false,
) {
    // The same shape feeds both clip and border, so the raised background, the ripple and the
    // outline share one set of rounded corners.
    val colors = VelsaTec.colors
    val shape = RoundedCornerShape(HtRadius.md)
    Column(modifier = modifier.fillMaxWidth()) {
        // Modifier order matters here: clip comes before background and clickable, so the fill and
        // the ripple stay inside the corners. defaultMinSize sits outside the padding, so the 56
        // dp minimum includes the vertical padding rather than adding to it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.surfaceRaised)
                .border(1.dp, if (isError) colors.error else colors.borderStrong, shape)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics(mergeDescendants = true) {
                    // Label + current value as one announcement; the pair never reads apart.
                    contentDescription = "$label, ${value ?: placeholder.orEmpty()}"
                }
                .defaultMinSize(minHeight = 56.dp)
                .padding(horizontal = HtSpace.lg, vertical = HtSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all width the icon does not take, so the icon stays
            // pinned at the end and long values wrap instead of pushing it off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = VelsaTec.type.labelMedium,
                    color = if (isError) colors.error else colors.onSurfaceMuted,
                )
                // A null value shows the placeholder in the subtle colour. If both are null, the
                // row shows an empty string under the label.
                Text(
                    text = value ?: placeholder.orEmpty(),
                    style = VelsaTec.type.bodyLarge,
                    color = if (value == null) colors.onSurfaceSubtle else colors.onSurface,
                )
            }
            // No description is set because the merged row semantics already announce label and
            // value, and the icon is decoration.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(HtSize.iconMd),
                tint = colors.onSurfaceMuted,
            )
        }
        // The supporting text lies outside the clickable row, so it is neither part of the tap
        // target nor part of the merged announcement.
        if (supporting != null) {
            Text(
                text = supporting,
                color = if (isError) colors.error else colors.onSurfaceMuted,
                style = VelsaTec.type.bodySmall,
                modifier = Modifier.padding(start = HtSpace.lg, top = HtSpace.xs, end = HtSpace.lg),
            )
        }
    }
}

/** A [FieldButton] that opens the Material date picker. A null [date] means "not set". */
@Composable
fun DateField(
    label: String,
    date: LocalDate?,
    onChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    isError: Boolean = false,
    inputFirst: Boolean = true,
) {
    val res = LocalResources.current
    // The flag is plain remembered state, so the picker opens only from a tap and closes on
    // confirm, cancel or dismiss.
    var showPicker by remember { mutableStateOf(false) }
    FieldButton(
        label = label,
        value = date?.let { Format.longDate(it, res) },
        onClick = { showPicker = true },
        modifier = modifier,
        icon = Icons.Rounded.Event,
        placeholder = stringResource(R.string.field_pick_date),
        supporting = supporting,
        isError = isError,
    )

    // The picker state is remembered inside this branch, so it is dropped when the dialog closes.
    // Each opening seeds it again from the current date, or from today when date is null.
    if (showPicker) {
        // Material's date picker holds a calendar day as UTC-midnight milliseconds, so the date is
        // pinned to UTC here and converted back with UTC on confirm. Using a zone of UTC+2 instead
        // would yield 22:00 UTC of the previous day, and the picker would show that earlier day.
        val millis = (date ?: LocalDate.now())
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()
        // inputFirst picks between typed text entry and the calendar grid as the view the dialog
        // opens in.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = millis,
            initialDisplayMode = if (inputFirst) DisplayMode.Input else DisplayMode.Picker,
        )
        val colors = VelsaTec.colors
        val accent = VelsaTec.accent
        // OK is disabled while no day is selected, for example when the typed text does not parse.
        // Cancel and outside dismissal only close, so onChange fires solely on confirm.
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                HtButton(
                    text = stringResource(R.string.ok),
                    onClick = {
                        state.selectedDateMillis?.let { millis ->
                            onChange(
                                Instant.ofEpochMilli(millis)
                                    .atZone(ZoneOffset.UTC).toLocalDate(),
                            )
                        }
                        showPicker = false
                    },
                    enabled = state.selectedDateMillis != null,
                    style = HtButtonStyle.Text,
                )
            },
            dismissButton = {
                HtButton(
                    text = stringResource(R.string.cancel),
                    onClick = { showPicker = false },
                    style = HtButtonStyle.Text,
                )
            },
            shape = RoundedCornerShape(HtRadius.xl),
            colors = DatePickerDefaults.colors(containerColor = colors.surfaceRaised),
        ) {
            // Selected day and year use the accent pair, and today gets an accent border so it
            // stays distinct from the selection.
            DatePicker(
                state = state,
                colors = DatePickerDefaults.colors(
                    containerColor = colors.surfaceRaised,
                    selectedDayContainerColor = accent.accent,
                    selectedDayContentColor = accent.onAccent,
                    selectedYearContainerColor = accent.accent,
                    selectedYearContentColor = accent.onAccent,
                    todayDateBorderColor = accent.accent,
                    todayContentColor = accent.accentStrong,
                ),
            )
        }
    }
}

/** A [FieldButton] picking a month and year, no day. */
@Composable
fun MonthYearField(
    label: String,
    month: YearMonth?,
    onChange: (YearMonth) -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    years: IntRange = (LocalDate.now().year - 40)..(LocalDate.now().year + 6),
) {
    val res = LocalResources.current
    // Same open/close flag pattern as DateField. Here the sheet replaces the dialog and the day is
    // never asked for.
    var showPicker by remember { mutableStateOf(false) }
    FieldButton(
        label = label,
        value = month?.let { Format.monthYear(it, res) },
        onClick = { showPicker = true },
        modifier = modifier,
        icon = Icons.Rounded.Event,
        placeholder = stringResource(R.string.field_pick_month),
        supporting = supporting,
    )

    // The year chips and month chips are independent, so changing the year keeps the month choice
    // until confirm combines them.
    if (showPicker) {
        // Year and month are picked separately and only combined on confirm.
        var year by remember { mutableIntStateOf(month?.year ?: LocalDate.now().year) }
        var selectedMonth by remember { mutableStateOf(month?.month) }
        HtBottomSheet(onDismissRequest = { showPicker = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = HtSpace.lg),
            ) {
                Text(
                    label,
                    style = VelsaTec.type.headlineSmall,
                    color = VelsaTec.colors.onSurface,
                    modifier = Modifier.padding(horizontal = HtSpace.gutter),
                )
                Spacer(Modifier.height(HtSpace.lg))

                // Year — scroll the row so the current year is in view.
                val allYears = years.toList()
                // The list state, like the picked year and month, lives only while the sheet is
                // open, so each opening starts fresh.
                val yearListState = rememberLazyListState()
                // Keyed on Unit, this runs once per opening. It scrolls so the chosen year sits
                // two chips in from the start. With the default range of 47 years, the current
                // year is index 40, so the row scrolls to index 38. A year outside the range gives
                // index -1, which is clamped to 0, and then no chip shows as selected.
                LaunchedEffect(Unit) {
                    val anchor = allYears.indexOf(year).coerceAtLeast(0)
                    yearListState.scrollToItem((anchor - 2).coerceAtLeast(0))
                }
                LazyRow(
                    state = yearListState,
                    contentPadding = PaddingValues(horizontal = HtSpace.gutter),
                    horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
                ) {
                    // Tapping a year chip only updates the local year; nothing reaches onChange
                    // until OK.
                    items(allYears) { y ->
                        HtChip(label = y.toString(), selected = y == year, onClick = { year = y })
                    }
                }

                Spacer(Modifier.height(HtSpace.lg))
                // The twelve months at four per row make three rows. The weight on each chip
                // shares every row's width equally, so the columns line up.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = HtSpace.gutter),
                    horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(HtSpace.sm),
                    maxItemsInEachRow = 4,
                ) {
                    // Month names are formatted through a YearMonth built from the picked year,
                    // since Format.monthShort takes a YearMonth rather than a bare Month.
                    Month.entries.forEach { m ->
                        HtChip(
                            label = Format.monthShort(YearMonth.of(year, m), res),
                            selected = selectedMonth == m,
                            onClick = { selectedMonth = m },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(HtSpace.xl))
                // Confirm builds the YearMonth from the local year and month, then closes. The
                // null check matches the enabled flag, so a tap with no month does nothing but
                // close.
                HtButton(
                    text = stringResource(R.string.ok),
                    onClick = {
                        selectedMonth?.let { onChange(YearMonth.of(year, it)) }
                        showPicker = false
                    },
                    enabled = selectedMonth != null,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(horizontal = HtSpace.gutter),
                )
            }
        }
    }
}

/**
 * The time is never null, so the field always shows a formatted time and has no placeholder. The
 * opt-in covers Material's experimental time picker state API.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun TimeField(
    label: String,
    time: LocalTime,
    onChange: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
) {
    // The context supplies both the resources for formatting and the device's 12/24-hour setting
    // for the picker.
    val context = LocalContext.current
    var showPicker by remember { mutableStateOf(false) }
    FieldButton(
        label = label,
        value = Format.time(time, context.resources),
        onClick = { showPicker = true },
        modifier = modifier,
        icon = Icons.Rounded.Schedule,
        supporting = supporting,
    )

    if (showPicker) {
        // The state is seeded from the current time on each opening. is24Hour follows the system
        // setting, so the dial and period selector match the clock format of the rest of the
        // device.
        val state = androidx.compose.material3.rememberTimePickerState(
            initialHour = time.hour,
            initialMinute = time.minute,
            is24Hour = android.text.format.DateFormat.is24HourFormat(context),
        )
        val colors = VelsaTec.colors
        val accent = VelsaTec.accent
        // Confirm always calls onChange, even when the time is unchanged. LocalTime.of(hour,
        // minute) yields zero seconds, so 09:30:45 passed in comes back as 09:30.
        HtDialog(
            title = label,
            onDismiss = { showPicker = false },
            confirmText = stringResource(R.string.ok),
            onConfirm = {
                onChange(LocalTime.of(state.hour, state.minute))
                showPicker = false
            },
            dismissText = stringResource(R.string.cancel),
        ) {
            TimePicker(
                state = state,
                colors = TimePickerDefaults.colors(
                    clockDialColor = colors.surfaceSunken,
                    periodSelectorSelectedContainerColor = accent.accentSoft,
                    periodSelectorSelectedContentColor = accent.onAccentSoft,
                    containerColor = colors.surfaceRaised,
                    selectorColor = accent.accent,
                    timeSelectorSelectedContainerColor = accent.accentSoft,
                    timeSelectorSelectedContentColor = accent.onAccentSoft,
                ),
            )
        }
    }
}

/** A small fixed-choice picker rendered as field-button + bottom sheet. */
@Composable
fun <T> ChoiceField(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
) {
    var showPicker by remember { mutableStateOf(false) }
    // The shown text is the label paired with the selected value. If the value matches no option,
    // the field falls back to an empty string, since no placeholder is given.
    FieldButton(
        label = label,
        value = options.firstOrNull { it.first == selected }?.second,
        onClick = { showPicker = true },
        modifier = modifier,
        supporting = supporting,
    )
    if (showPicker) {
        // Unlike the date, month and time pickers, this sheet has no OK button; a row tap is the
        // confirmation.
        HtBottomSheet(onDismissRequest = { showPicker = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = HtSpace.lg),
            ) {
                Text(
                    label,
                    style = VelsaTec.type.headlineSmall,
                    color = VelsaTec.colors.onSurface,
                    modifier = Modifier.padding(horizontal = HtSpace.gutter, vertical = HtSpace.sm),
                )
                // Each Pair is destructured into the value reported on tap and the text displayed.
                // Selection is tested with equals, so T needs a meaningful equality.
                options.forEachIndexed { index, (value, text) ->
                    val isSelected = value == selected
                    // The RadioButton role announces each row as one of a set of exclusive
                    // choices. The click reports the value and closes the sheet in one step.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.RadioButton) {
                                onSelect(value)
                                showPicker = false
                            }
                            .defaultMinSize(minHeight = 56.dp)
                            .padding(horizontal = HtSpace.gutter),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text, style = VelsaTec.type.bodyLarge, modifier = Modifier.weight(1f), color = VelsaTec.colors.onSurface)
                        if (isSelected) {
                            // The check carries a description so screen readers can tell which row
                            // is current; it is the only selection cue besides colour.
                            Icon(Icons.Rounded.Check, stringResource(R.string.a11y_selected), tint = VelsaTec.accent.accentStrong)
                        }
                    }
                    // Dividers go between rows only, so the last option has no trailing line.
                    if (index < options.lastIndex) HtDivider(startIndent = HtSpace.gutter)
                }
            }
        }
    }
}

/**
 * Multi-select chips over the advance-notice offsets, in days.
 *
 * Selected offsets that are not among [options] are shown as chips too, so they stay visible
 * and can be turned off.
 */
@Composable
fun LeadTimeChips(
    selected: Set<Int>,
    onChange: (Set<Int>) -> Unit,
    modifier: Modifier = Modifier,
    options: List<Int> = LEAD_OPTIONS,
) {
    val res = LocalResources.current
    // The chips wrap onto as many rows as the width needs, spaced evenly both ways.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HtSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HtSpace.sm),
    ) {
        // Only surface off-preset values when they are actually selected.
        val values = (options + selected).distinct().sortedDescending()
        // The values are the union of options and selected, with duplicates removed and sorted
        // largest first. With the default options and {45, 7} selected, the order is 180, 90, 60,
        // 45, 30, 14, 7, 3, 1, 0.
        values.forEach { days ->
            val text = leadLabel(days, res)
            // Each tap sends a new set with the day removed or added. The chip state changes only
            // after the caller stores that set and passes it back as selected.
            val isOn = days in selected
            HtChip(
                label = text,
                selected = isOn,
                onClick = { onChange(if (isOn) selected - days else selected + days) },
            )
        }
    }
}

/** Human-readable label for an advance-notice offset of [days]. */
fun leadLabel(days: Int, res: Resources): String =
    when {
        // Zero gets its own wording rather than a zero-count plural.
        days == 0 -> res.getString(R.string.lead_same_day)
        // Counts that are not whole weeks below a fortnight stay in days; days is passed both as
        // the plural quantity and as the format argument.
        days in 1..6 || days in 8..13 -> res.getQuantityString(R.plurals.lead_days, days, days)
        // Exactly one, two or three weeks read as weeks. 21 is handled even though it is not in
        // LEAD_OPTIONS, so a custom selection of 21 reads as three weeks.
        days == 7 || days == 14 || days == 21 -> {
            val weeks = days / 7
            res.getQuantityString(R.plurals.lead_weeks, weeks, weeks)
        }
        // Any other multiple of 30 reads as months: 30 gives one, 90 gives three and 180 gives
        // six. Values such as 28 or 45 fall to the final days branch. In Kotlin, a negative
        // multiple of 30 also has remainder 0 and lands here.
        days % 30 == 0 -> {
            val months = days / 30
            res.getQuantityString(R.plurals.lead_months, months, months)
        }
        else -> res.getQuantityString(R.plurals.lead_days, days, days)
    }

/**
 * Password input: masked by default, with a toggle button to show or hide the text.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    isError: Boolean = false,
) {
    val colors = VelsaTec.colors
    val accent = VelsaTec.accent
    // Visibility starts masked on each entry into composition and flips only through the trailing
    // icon.
    var visible by remember { mutableStateOf(false) }
    // The masking is a visual transformation only, so onValueChange still receives the plain text.
    // The Password keyboard type asks the IME for a password-style keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        textStyle = VelsaTec.type.bodyLarge,
        trailingIcon = {
            HtIconButton(
                icon = if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                contentDescription = stringResource(
                    if (visible) R.string.password_hide else R.string.password_show,
                ),
                onClick = { visible = !visible },
                tint = colors.onSurfaceMuted,
            )
        },
        supportingText = supportingText?.let { { Text(it) } },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(HtRadius.md),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = accent.accent,
            focusedLabelColor = if (colors.isDark) accent.accent else accent.accentStrong,
            cursorColor = accent.accent,
            unfocusedContainerColor = colors.surfaceRaised,
            focusedContainerColor = colors.surfaceRaised,
            unfocusedBorderColor = colors.borderStrong,
            unfocusedLabelColor = colors.onSurfaceMuted,
        ),
    )
}
