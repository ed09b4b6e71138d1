/*
 * Builds the settings screen as a scrolling list of sections bound to the app's settings state,
 * and runs every backup flow through one nullable dialog state. Each backup row either sets a
 * dialog or opens a system document picker. Each picker result hands the chosen uri to a suspend
 * helper launched in the screen's coroutine scope. The encrypted export and import helpers also
 * receive the dialog state holder, so they can move the dialog forward after the composition
 * lambda has returned. The export password passes from its dialog to the save picker's callback
 * through a saveable string, and that callback clears it.
 */
package app.velsatec.entro.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.DataObject
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velsatec.design.components.HtDialog
import app.velsatec.design.components.HtLoadingIndicator
import app.velsatec.design.components.HtSettingsRow
import app.velsatec.design.components.HtSettingsSection
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.brand.MadeByVelsaTec
import app.velsatec.design.components.HtChip
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtRadius
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import app.velsatec.entro.data.ThemeMode
import app.velsatec.entro.data.backup.Crypto
import app.velsatec.entro.rules.RULES_CHECKED_ON
import app.velsatec.entro.rules.RuleSource
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.LocalSnackbar
import app.velsatec.entro.ui.openUrl
import app.velsatec.entro.ui.rememberScrolled
import app.velsatec.entro.ui.components.LeadTimeChips
import app.velsatec.entro.ui.components.PasswordField
import app.velsatec.entro.ui.components.TimeField
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.launch

// Shown in the About section.
const val PRIVACY_URL = "https://maker.example/entro/privacy/"

/**
 * The three callbacks only navigate: onBack comes from the top bar's nav button, onHealth from the
 * last row of the reminders section, and onShowcase from a long press on the version row.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onHealth: () -> Unit, onShowcase: () -> Unit) {
    val app = LocalApp.current
    val context = LocalContext.current
    val resources = LocalResources.current
    // Every edit below goes through app.settings.update with a copy of the current value, and the
    // list recomposes from the state collected here.
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val snackbar = LocalSnackbar.current
    val scope = rememberCoroutineScope()
    // The compact top bar lifts once the list is scrolled.
    val listState = rememberLazyListState()
    val surfaceElevated by rememberScrolled(listState)
    val colors = VelsaTec.colors

    // The lookup runs once, because it is remembered. A thrown exception or a null versionName
    // both show a dash in the version row.
    val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "—" }

    // The MutableState object is kept as well as the delegate, because the suspend helpers are
    // given this holder and write the next dialog into it from their coroutines. It is plain
    // remember, so a recreation resets it to no dialog.
    val dialogState = remember { mutableStateOf<BackupDialog?>(null) }
    var dialog by dialogState
    // Holds the export password between the dialog and the save picker's result, also across a
    // recreation while the picker shows.
    var exportPassword by rememberSaveable { mutableStateOf("") }

    // LocalDate.toString gives the ISO yyyy-MM-dd form, which is used in every suggested file name
    // below.
    fun today(): String = LocalDate.now().toString()

    // This picker is launched only from the ExportPassword dialog's confirm, after exportPassword
    // has been set.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        // Take the password and clear it whatever the result, so a cancelled pick does not
        // keep it.
        val password = exportPassword.toCharArray()
        exportPassword = ""
        // A null uri means the save picker was cancelled, so the still-open password dialog is
        // closed.
        if (uri == null) { dialog = null } else {
            // Set before the coroutine starts, so the progress dialog replaces the password dialog
            // in the same frame. exportEncryptedSave then sets the next dialog state.
            dialog = BackupDialog.Working(R.string.backup_encrypting)
            // The password is handed over as a CharArray copy, since the saveable string has
            // already been emptied.
            scope.launch { exportEncryptedSave(password, snackbar, resources, app, context, uri, dialogState) }
        }
    }

    // There is no password and no dialog to clear here. The PlainWarning dialog already set dialog
    // to null before it launched this picker.
    val plainExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { exportPlainResult(snackbar, resources, context, uri, app) }
    }

    // The calendar export opens this picker straight from its row, with no dialog before or after
    // it.
    val icsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/calendar")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { exportIcsSave(snackbar, resources, app, context, uri) }
    }

    // Any file type can be picked. What happens next is decided from the file itself through the
    // dialog state.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // importBackup gets the state holder rather than a result, so it decides which dialog
        // comes next.
        scope.launch { importBackup(context, uri, dialogState) }
    }

    // The dialog `when` below sits outside this Column, so any dialog is emitted after the whole
    // list.
    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(R.string.settings), style = HtTopBarStyle.Compact,
            onNav = onBack, navDescription = stringResource(R.string.back), elevated = surfaceElevated,
        )
        // Items are keyed by fixed strings, so each section keeps its identity across
        // recompositions.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = HtSpace.sm, bottom = HtSpace.x4l),
        ) {
        // 1 · Reminders
        item("reminders") {
            HtSettingsSection(
                title = stringResource(R.string.settings_reminders),
                footer = stringResource(R.string.settings_reminders_footer),
            ) {
                Column(Modifier.padding(HtSpace.lg), verticalArrangement = Arrangement.spacedBy(HtSpace.md)) {
                    // A time change first updates the settings, then launches rescheduleAllTask in
                    // the screen's scope. The lead chips below only update settings and do not
                    // reschedule.
                    TimeField(
                        label = stringResource(R.string.settings_reminder_time),
                        time = settings.reminderTime,
                        onChange = { time -> app.settings.update { it.copy(reminderTime = time) }; scope.launch { rescheduleAllTask(app) } },
                    )
                    Text(stringResource(R.string.settings_default_leads), style = VelsaTec.type.labelLarge, color = colors.onSurfaceMuted)
                    // The set is only used for membership by the chips. The stored list is kept
                    // sorted descending, so picking 1 and then 7 stores [7, 1].
                    val selected = settings.defaultLeads.toSet()
                    // The offered values run from 60 down to 0, and the order here is the display
                    // order.
                    LeadTimeChips(
                        selected = selected,
                        onChange = { leads -> app.settings.update { it.copy(defaultLeads = leads.sortedDescending()) } },
                        options = listOf(60, 30, 14, 7, 3, 1, 0),
                    )
                }
                HtSettingsRow(
                    title = stringResource(R.string.health_title),
                    description = stringResource(R.string.settings_health_summary),
                    leadingIcon = Icons.Rounded.HealthAndSafety,
                    onClick = onHealth,
                    showDivider = false,
                )
            }
        }

        // 2 · BACKUP
        item("backup") {
            // A lastExportAt of 0L means no export has been recorded. Otherwise the epoch millis
            // are turned into a date in the device's default zone. saved() writes this field.
            val lastExportText =
                if (settings.lastExportAt == 0L) stringResource(R.string.backup_never)
                else Format.shortDate(Instant.ofEpochMilli(settings.lastExportAt).atZone(ZoneId.systemDefault()).toLocalDate(), resources)
            HtSettingsSection(stringResource(R.string.settings_backup), footer = stringResource(R.string.settings_backup_footer)) {
                HtSettingsRow(
                    title = stringResource(R.string.backup_export),
                    description = stringResource(R.string.backup_export_summary, lastExportText),
                    leadingIcon = Icons.Rounded.Lock,
                    onClick = { dialog = BackupDialog.ExportPassword },
                )
                HtSettingsRow(
                    title = stringResource(R.string.backup_import),
                    description = stringResource(R.string.backup_import_summary),
                    leadingIcon = Icons.Rounded.FileOpen,
                    onClick = { importLauncher.launch(arrayOf("*/*")) },
                )
                HtSettingsRow(
                    title = stringResource(R.string.backup_plain),
                    description = stringResource(R.string.backup_plain_summary),
                    leadingIcon = Icons.Rounded.DataObject,
                    onClick = { dialog = BackupDialog.PlainWarning },
                )
                HtSettingsRow(
                    title = stringResource(R.string.backup_ics),
                    description = stringResource(R.string.backup_ics_summary),
                    leadingIcon = Icons.Rounded.Event,
                    onClick = { icsLauncher.launch("entro-${today()}.ics") },
                    showDivider = false,
                )
            }
        }

        // 3 · Appearance
        item("appearance") {
            HtSettingsSection(
                title = stringResource(R.string.settings_appearance),
            ) {
                Column(Modifier.padding(HtSpace.lg)) {
                    Text(stringResource(R.string.settings_theme), style = VelsaTec.type.bodyLarge, color = colors.onSurface)
                    Spacer(Modifier.height(HtSpace.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(HtSpace.sm), verticalAlignment = Alignment.Top) {
                        // There is one chip per ThemeMode entry. The `when` is an expression over
                        // an enum, so it must cover every entry, and a new mode will not compile
                        // until it gets a label.
                        ThemeMode.entries.forEach { mode ->
                            HtChip(
                                label = stringResource(
                                    when (mode) {
                                        ThemeMode.SYSTEM -> R.string.theme_system
                                        ThemeMode.LIGHT -> R.string.theme_light
                                        ThemeMode.DARK -> R.string.theme_dark
                                    },
                                ),
                                selected = settings.theme == mode,
                                onClick = { app.settings.update { it.copy(theme = mode) } },
                            )
                        }
                    }
                }
                // On Android 13+ this row opens the system's per-app language picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    HtSettingsRow(
                        title = stringResource(R.string.settings_language),
                        description = stringResource(R.string.settings_language_summary),
                        leadingIcon = Icons.Rounded.Language,
                        onClick = {
                            // If the picker cannot be opened, the tap does nothing.
                            runCatching {
                                // The package uri built from this app's package name scopes the
                                // system picker to this app.
                                context.startActivity(
                                    Intent(
                                        "android.settings.APP_LOCALE_SETTINGS",
                                        Uri.fromParts("package", context.packageName, null),
                                    ),
                                )
                            }
                        },
                        showDivider = false,
                    )
                }
            }
        }

        // 4 · Country rules
        item("rules") {
            HtSettingsSection(
                title = stringResource(R.string.settings_rules),
                footer = stringResource(R.string.settings_rules_footer),
            ) {
                HtSettingsRow(
                    title = stringResource(R.string.rules_checked_on, Format.shortDate(RULES_CHECKED_ON, resources)),
                    leadingIcon = Icons.Rounded.Policy,
                )
                RuleSource.entries.forEachIndexed { index, source ->
                    HtSettingsRow(
                        title = source.title,
                        description = source.url.removePrefix("https://").substringBefore('/'),
                        onClick = { context.openUrl(source.url) },
                        showDivider = index < RuleSource.entries.lastIndex,
                        showChevron = false,
                        trailing = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = colors.onSurfaceSubtle, modifier = Modifier.size(18.dp)) },
                    )
                }
            }
        }

        // 5 · About
        item("about") {
            HtSettingsSection(stringResource(R.string.settings_about), footer = stringResource(R.string.settings_about_footer)) {
                HtSettingsRow(
                    title = stringResource(R.string.privacy_policy),
                    leadingIcon = Icons.Rounded.Policy,
                    onClick = { context.openUrl(PRIVACY_URL) },
                )
                // A long press on the version row opens the showcase.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(role = Role.Button, onLongClick = onShowcase, onClick = {})
                        .defaultMinSize(minHeight = 56.dp)
                        .padding(horizontal = HtSpace.lg, vertical = HtSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This box draws the rounded accent tile behind the info icon.
                    Box(
                        Modifier
                            .padding(end = HtSpace.md)
                            .size(32.dp)
                            .clip(RoundedCornerShape(HtRadius.sm))
                            .background(VelsaTec.accent.accentSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Info, null, Modifier.size(18.dp), tint = VelsaTec.accent.onAccentSoft)
                    }
                    Text(stringResource(R.string.settings_version), Modifier.weight(1f), style = VelsaTec.type.bodyLarge, color = colors.onSurface)
                    Text("Entro $version", color = colors.onSurfaceMuted, style = VelsaTec.type.bodyMedium)
                }
            }
        }

        // This last item sits at the bottom of the list, above the x4l bottom padding.
        item("made_by") { MadeByVelsaTec(stringResource(R.string.made_by), Modifier.padding(vertical = HtSpace.lg)) }
        }
    }

    // ---- Backup dialogs ------------------------------------------------------

    when (val state = dialog) {
        // When there is no dialog, nothing is drawn over the list.
        null -> Unit

        // Confirm closes the warning before launching the picker, so nothing is shown when the
        // picker returns.
        BackupDialog.PlainWarning -> HtDialog(
            onDismiss = { dialog = null },
            title = stringResource(R.string.backup_plain),
            confirm = {
                dialog = null
                plainExportLauncher.launch("entro-${today()}.json")
            },
            confirmLabel = stringResource(R.string.backup_choose_place),
            dismiss = stringResource(R.string.cancel),
        ) { Text(stringResource(R.string.backup_plain_warning)) }

        // pw and again use plain remember inside this branch, so they reset whenever the dialog is
        // closed and opened again.
        BackupDialog.ExportPassword -> {
            var pw by remember { mutableStateOf("") }
            var again by remember { mutableStateOf("") }
            // Both error flags stay false while their field is empty, so no error shows before
            // typing. Take pw "abcdefg": it has 7 characters, so tooShort is true, valid is false
            // and confirm stays disabled.
            val tooShort = pw.isNotEmpty() && pw.length < 8
            val differ = again.isNotEmpty() && pw != again
            val valid = pw.length >= 8 && pw == again
            // Confirm does not clear the dialog. It stays ExportPassword until the save picker's
            // callback replaces it with Working or clears it.
            HtDialog(
                onDismiss = { dialog = null },
                title = stringResource(R.string.backup_export),
                confirm = {
                    // Stash it where the save launcher can reach it, then open the sheet. It is
                    // taken (and cleared) the moment the picker returns; a cancelled pick does not
                    // leave it behind.
                    exportPassword = pw
                    exportLauncher.launch("entro-backup-${today()}.entro")
                },
                confirmLabel = stringResource(R.string.backup_choose_place),
                dismiss = stringResource(R.string.cancel),
                enabled = valid,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
                    Text(stringResource(R.string.backup_password_body), style = VelsaTec.type.bodyMedium)
                    PasswordField(
                        value = pw,
                        onValueChange = { pw = it },
                        label = stringResource(R.string.backup_password),
                        supportingText = if (tooShort) stringResource(R.string.backup_password_short) else strength(pw),
                        isError = tooShort,
                    )
                    PasswordField(
                        value = again,
                        onValueChange = { again = it },
                        label = stringResource(R.string.backup_password_repeat),
                        supportingText = if (differ) stringResource(R.string.backup_password_mismatch) else null,
                        isError = differ,
                    )
                }
            }
        }

        is BackupDialog.ImportPassword -> {
            // The wrong flag comes from the state instance that was set, and it marks the field as
            // an error.
            var pw by remember { mutableStateOf("") }
            // Confirm follows the export pattern: it copies the password to a CharArray and
            // switches to Working before launching, so this dialog is gone in the same frame.
            HtDialog(
                onDismiss = { dialog = null },
                title = stringResource(R.string.import_password_title),
                confirm = {
                    val password = pw.toCharArray()
                    dialog = BackupDialog.Working(R.string.backup_decrypting)
                    scope.launch { decryptBackupIntoState(state, password, dialogState) }
                },
                confirmLabel = stringResource(R.string.import_open),
                dismiss = stringResource(R.string.cancel),
                enabled = pw.isNotEmpty(),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(HtSpace.sm)) {
                    Text(stringResource(R.string.import_password_body), style = VelsaTec.type.bodyMedium)
                    PasswordField(
                        value = pw,
                        onValueChange = { pw = it },
                        label = stringResource(R.string.backup_password),
                        supportingText = if (state.wrong) stringResource(R.string.import_wrong_password) else null,
                        isError = state.wrong,
                    )
                }
            }
        }

        is BackupDialog.ImportPreview -> {
            val file = state.file
            // exportedAt is parsed as a LocalDateTime. If parsing or formatting throws, the raw
            // string is shown instead.
            val exported =
                runCatching { Format.shortDate(LocalDateTime.parse(file.exportedAt).toLocalDate(), resources) }.getOrDefault(file.exportedAt)
            // Merge is the confirm action. The dismiss button is labelled replace, and its
            // onDismissAction moves to ConfirmReplace, so a replace needs a second confirmation.
            // onDismiss just clears the dialog, and nothing is imported.
            HtDialog(
                onDismiss = { dialog = null },
                title = stringResource(R.string.import_preview_title),
                confirm = { dialog = null; scope.launch { importMergeAndNotify(app, file, snackbar, resources) } },
                confirmLabel = stringResource(R.string.import_merge),
                dismiss = stringResource(R.string.import_replace),
                onDismissAction = { dialog = BackupDialog.ConfirmReplace(file) },
            ) {
                // Only deadlines that are not archived are counted, while every subject in the
                // file is counted.
                val count = file.deadlines.count { !it.archived }
                Text(
                    pluralStringResource(R.plurals.import_preview_deadlines, count, count) +
                        " · " + pluralStringResource(R.plurals.import_preview_subjects, file.subjects.size, file.subjects.size) +
                        "\n" + stringResource(R.string.import_preview_date, exported) +
                        "\n\n" + stringResource(R.string.import_preview_body),
                )
            }
        }

        is BackupDialog.ConfirmReplace -> HtDialog(
            onDismiss = { dialog = null },
            title = stringResource(R.string.import_replace_title),
            confirm = {
                dialog = null
                scope.launch { importReplaceAndNotify(app, state, snackbar, resources) }
            },
            confirmLabel = stringResource(R.string.import_replace),
            dismiss = stringResource(R.string.cancel),
        ) { Text(stringResource(R.string.import_replace_body)) }

        is BackupDialog.Working -> HtDialog(
            onDismiss = {},
            title = stringResource(state.text),
            confirm = {},
            confirmLabel = stringResource(R.string.ok),
            enabled = false,
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { HtLoadingIndicator(contentDescription = stringResource(state.text)) }
        }

        is BackupDialog.Error -> HtDialog(
            onDismiss = { dialog = null },
            title = stringResource(R.string.import_error_title),
            confirm = { dialog = null },
            confirmLabel = stringResource(R.string.ok),
        ) { Text(stringResource(state.text)) }
    }
}

/**
 * Records the current time in epoch millis as the last export. The backup row turns this into its
 * "last export" date.
 */
internal fun saved(app: EntroApp) {
    app.settings.update { it.copy(lastExportAt = System.currentTimeMillis()) }
}

/**
 * Crypto.UnsupportedVersion maps to the newer-version message. Any other throwable maps to the
 * not-a-backup message.
 */
internal fun errorFor(e: Throwable): BackupDialog =
    if (e is Crypto.UnsupportedVersion) BackupDialog.Error(R.string.import_newer_version)
    else BackupDialog.Error(R.string.import_not_a_backup)

// Rates a password as strong from 14 characters, or from 10 with at least three of
// lower case, upper case, digits and symbols.
@Composable
private fun strength(p: String): String =
    if (p.isEmpty()) {
        // An empty password shows a hint instead of a rating.
        stringResource(R.string.backup_password_hint)
    } else {
        // kinds counts how many of the four character classes occur, from 0 to 4. Any character
        // that is not a letter or digit, a space included, counts as a symbol.
        val kinds = listOf(
            p.any { it.isLowerCase() },
            p.any { it.isUpperCase() },
            p.any { it.isDigit() },
            p.any { !it.isLetterOrDigit() },
        ).count { it }
        // Take "abcdefghij12": it has 12 characters and 2 kinds, so it is rated ok. "Abcdefghij12"
        // has 3 kinds and at least 10 characters, so it is strong. Fourteen lower-case letters are
        // also strong, by length alone.
        stringResource(
            if (p.length < 14 && (p.length < 10 || kinds < 3)) R.string.backup_password_ok else R.string.backup_password_strong,
        )
    }
