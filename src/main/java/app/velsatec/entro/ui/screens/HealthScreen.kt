/*
 * Renders a screen that checks whether reminders can reach the user. It builds a `Health` report
 * and shows pass, warn or fail rows for the notification permission, battery optimisation and
 * (when present) the standby bucket. It also shows times for the next alarm, last delivery and
 * last check, advice for the phone's maker, fixed tips and a test button. The report is rebuilt
 * whenever the `tick` counter changes, and `tick` changes on each resume and after the permission
 * dialog returns, so changes made in system settings appear on return. `StatusRow` picks the icon,
 * tint and tap behaviour for a check, and `whenText` turns epoch milliseconds into local date-time
 * text or a placeholder.
 */
package app.velsatec.entro.ui.screens

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.components.HtSettingsRow
import app.velsatec.design.components.HtSettingsSection
import app.velsatec.design.components.HtTopBar
import app.velsatec.design.components.HtTopBarStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.reminders.Health
import app.velsatec.entro.reminders.Oem
import app.velsatec.entro.reminders.Scheduler
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.LocalApp
import app.velsatec.entro.ui.LocalSnackbar
import app.velsatec.entro.ui.rememberScrolled
import app.velsatec.entro.ui.startSafely
import app.velsatec.entro.ui.components.Spot
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
fun HealthScreen(onBack: () -> Unit) {
    val app = LocalApp.current
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Kept as a `State` and read through `.value` inside the click handler, so a tap sees the
    // current `notificationsAsked` flag rather than the value from the last composition.
    val settings = app.settings.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // bumped on every resume so the checks are re-read while the screen is visible
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on the lifecycle owner so the collector is restarted only if the owner changes.
    // `repeatOnLifecycle` runs its block again on every return to RESUMED.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            tick++
        }
    }
    // Runs `Health.report` once per `tick` value instead of on every recomposition. On first
    // display it runs at tick 0, then again when the first resume moves tick to 1.
    val report = remember(tick) { Health.report(app) }

    // The grant result is ignored: granted or denied, bumping `tick` re-reads the report so the
    // rows reflect whatever the user chose.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        tick++
    }
    val list = rememberLazyListState()
    val scrolled by rememberScrolled(list)

    Column(Modifier.fillMaxSize()) {
        HtTopBar(
            title = stringResource(R.string.health_title),
            style = HtTopBarStyle.Compact,
            onNavigationClick = onBack,
            navigationContentDescription = stringResource(R.string.back),
            scrolled = scrolled,
        )
        // Items use fixed string keys, so the optional "oem" item appearing or vanishing does not
        // shift the identity of the items after it.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = list,
            contentPadding = PaddingValues(bottom = HtSpace.x4l),
        ) {
            item(key = "intro") {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = HtSpace.gutter, vertical = HtSpace.md),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The illustration appears only when notifications are off. The intro text
                    // uses the report's overall `allGood` flag, so it can read "off" even when
                    // only a non-notification check fails.
                    if (!report.notificationsOn) Spot(R.drawable.entro_notifications_off)
                    Text(
                        text = stringResource(
                            if (report.allGood) R.string.health_intro_ok else R.string.health_intro_off
                        ),
                        modifier = Modifier.padding(top = HtSpace.sm),
                        style = VelsaTec.type.bodyLarge,
                        color = VelsaTec.colors.onSurface,
                    )
                }
            }
            item(key = "checks") {
                HtSettingsSection(title = stringResource(R.string.health_checks)) {
                    // notifications permission and channel (a failure is shown as an error)
                    StatusRow(
                        title = stringResource(R.string.health_notifications),
                        status = stringResource(
                            if (report.notificationsOn && report.channelOn) R.string.health_notifications_on
                            else R.string.health_notifications_off
                        ),
                        ok = report.notificationsOn && report.channelOn,
                        onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED &&
                                !settings.value.notificationsAsked
                            ) {
                                // The flag is stored before the dialog opens, so the runtime
                                // prompt is offered at most once. Later taps, taps below Android
                                // 13 (where the permission is not requested at runtime), and cases
                                // where the permission is granted but the channel is off all go to
                                // the notification settings, with app details as the second
                                // intent.
                                app.settings.update { s -> s.copy(notificationsAsked = true) }
                                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // `notificationSettings` is the intent tried first, and the app
                                // details page is passed as the alternative.
                                context.startSafely(
                                    Health.notificationSettings(context),
                                    Health.appDetails(context)
                                )
                            }
                        }
                    )
                    // battery optimisation (only a warning)
                    StatusRow(
                        title = stringResource(R.string.health_battery),
                        status = stringResource(
                            if (report.batteryUnrestricted) R.string.health_battery_unrestricted
                            else R.string.health_battery_optimised
                        ),
                        ok = report.batteryUnrestricted,
                        warnOnly = true,
                        icon = if (report.batteryUnrestricted) Icons.Rounded.BatteryFull
                        else Icons.Rounded.BatteryAlert,
                        onClick = {
                            context.startSafely(Health.batterySettings(), Health.appDetails(context))
                        }
                    )
                    // app standby bucket, when the report has one
                    report.standbyBucket?.let { bucket ->
                        StatusRow(
                            title = stringResource(R.string.health_standby),
                            status = stringResource(
                                when {
                                    // The bucket is compared with `<=` against rising thresholds,
                                    // so any value, including one between two named buckets, takes
                                    // the label of the first threshold it does not exceed. For
                                    // example, a value above WORKING_SET but not above FREQUENT
                                    // reads as frequent, and anything above RARE reads as
                                    // restricted. The row's pass/warn state comes from
                                    // `restrictedBucket`, not from this label. The row gets no
                                    // click handler, so it is never tappable.
                                    bucket <= UsageStatsManager.STANDBY_BUCKET_ACTIVE -> R.string.health_bucket_active
                                    bucket <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> R.string.health_bucket_working
                                    bucket <= UsageStatsManager.STANDBY_BUCKET_FREQUENT -> R.string.health_bucket_frequent
                                    bucket <= UsageStatsManager.STANDBY_BUCKET_RARE -> R.string.health_bucket_rare
                                    else -> R.string.health_bucket_restricted
                                }
                            ),
                            ok = !report.restrictedBucket,
                            warnOnly = true,
                        )
                    }
                    // A non-positive timestamp shows the "none" text instead of a date.
                    HtSettingsRow(
                        title = stringResource(R.string.health_next),
                        value = whenText(resources, report.nextAlarmAt, R.string.health_next_none),
                        leadingIcon = Icons.Rounded.Schedule,
                    )
                    HtSettingsRow(
                        title = stringResource(R.string.health_last_delivered),
                        value = whenText(resources, report.lastDeliveredAt, R.string.health_never),
                        leadingIcon = Icons.Rounded.NotificationsActive,
                    )
                    HtSettingsRow(
                        title = stringResource(R.string.health_last_check),
                        value = whenText(resources, report.lastReconcileAt, R.string.health_never),
                        leadingIcon = Icons.Rounded.Info,
                        showDivider = false,
                    )
                }
            }
            // Only makers the report recognises get this section. The title capitalises the raw
            // manufacturer name, so "samsung" shows as "Samsung".
            if (report.oem != Oem.OTHER) {
                item(key = "oem") {
                    HtSettingsSection(
                        title = stringResource(
                            R.string.health_oem_title,
                            Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                        )
                    ) {
                        Text(
                            text = stringResource(
                                when (report.oem) {
                                    // `OTHER` cannot reach this `when` because of the outer check,
                                    // so the `else` branch covers every recognised maker not
                                    // listed here.
                                    Oem.SAMSUNG -> R.string.health_oem_samsung
                                    Oem.XIAOMI -> R.string.health_oem_xiaomi
                                    Oem.HUAWEI -> R.string.health_oem_huawei
                                    Oem.ONEPLUS -> R.string.health_oem_oneplus
                                    else -> R.string.health_oem_oppo
                                }
                            ),
                            modifier = Modifier.padding(HtSpace.lg),
                            style = VelsaTec.type.bodyMedium,
                            color = VelsaTec.colors.onSurface,
                        )
                        // When `oemSettings` returns null, the app details intent is both the
                        // first and the second choice.
                        HtButton(
                            text = stringResource(R.string.health_open_settings),
                            onClick = {
                                // best-effort deep link, always falls back to the app's own settings page
                                context.startSafely(
                                    Health.oemSettings(report.oem) ?: Health.appDetails(context),
                                    Health.appDetails(context),
                                )
                            },
                            modifier = Modifier.padding(start = HtSpace.sm, bottom = HtSpace.sm),
                            style = HtButtonStyle.Text,
                        )
                    }
                }
            }
            // Fixed advice rows with no values or actions.
            item(key = "tips") {
                HtSettingsSection(title = stringResource(R.string.health_tips)) {
                    HtSettingsRow(title = stringResource(R.string.health_tip_first))
                    HtSettingsRow(title = stringResource(R.string.health_tip_lock))
                    HtSettingsRow(title = stringResource(R.string.health_tip_work))
                    HtSettingsRow(title = stringResource(R.string.health_tip_silent))
                    HtSettingsRow(title = stringResource(R.string.health_tip_exact))
                }
            }
            item(key = "test") {
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = HtSpace.gutter, vertical = HtSpace.lg)
                ) {
                    // Enabled from `notificationsOn` alone, so the test can be sent even when the
                    // channel check fails.
                    HtButton(
                        text = stringResource(R.string.health_test),
                        onClick = {
                            Scheduler.armTest(context)
                            scope.launch {
                                // Inside a click handler `stringResource` cannot be called, so the
                                // text is read from `Resources`. The launch is needed because
                                // `showSnackbar` suspends until the snackbar is dismissed.
                                snackbar.showSnackbar(resources.getString(R.string.health_test_sent))
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = HtButtonStyle.Tonal,
                        enabled = report.notificationsOn,
                    )
                }
            }
        }
    }
}

/**
 * Draws one check as a settings row whose tint always follows its state: green for passing,
 * warning colour for a failing `warnOnly` check, error colour otherwise. A custom `icon` replaces
 * only the shape, not the tint. When no icon is given, the shape is a check mark, an info mark or
 * an error mark in the same order. The row merges its children for accessibility and announces
 * "title: status", which is why the icon has no description of its own. The click handler is kept
 * only while the check fails.
 */
@Composable
private fun StatusRow(
    title: String,
    status: String,
    ok: Boolean,
    warnOnly: Boolean = false,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = VelsaTec.colors
    HtSettingsRow(
        title = title,
        value = status,
        onClick = if (!ok) onClick else null, // nothing to fix on a passing row
        modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = "$title: $status"
        },
        showChevron = false,
        leading = {
            val tint = when {
                ok -> colors.success
                warnOnly -> colors.warning
                else -> colors.error
            }
            Icon(
                icon ?: if (ok) Icons.Rounded.CheckCircle
                else if (warnOnly) Icons.Rounded.Info else Icons.Rounded.Error,
                null,
                modifier = Modifier.padding(HtSpace.xs),
                tint = tint,
            )
        },
    )
}

/**
 * Returns the `noneRes` text for zero or negative millis. Otherwise it converts the instant to the
 * device's current time zone and fills the `health_at` format with the short date and the time.
 */
private fun whenText(resources: Resources, millis: Long, noneRes: Int): String {
    if (millis <= 0L) return resources.getString(noneRes)
    val zoned = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val date = Format.shortDate(zoned.toLocalDate(), resources)
    return resources.getString(R.string.health_at, date, Format.time(zoned.toLocalTime(), resources))
}
