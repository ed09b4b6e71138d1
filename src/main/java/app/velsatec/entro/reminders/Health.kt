/*
 * Builds a one-shot HealthReport of everything that can stop reminders from arriving: whether
 * Notifier may post, the state of the reminders channel, the battery-optimization exemption, the
 * app standby bucket, the alarm timestamps kept in reminderState, and the device maker. It also
 * builds intents for the settings screens where each of these can be changed. The vendor screen is
 * picked from the Oem value that oem() derives from the manufacturer.
 */
package app.velsatec.entro.reminders

import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import app.velsatec.entro.EntroApp

/**
 * Collects the conditions that affect reminder delivery on this device,
 * plus intents leading to the matching system settings screens.
 */
object Health {

    /** A snapshot of every condition that shapes reminder delivery on this device. */
    fun report(app: EntroApp): HealthReport {
        val nm = app.getSystemService(NotificationManager::class.java)
        // If the service or the "reminders" channel is missing, channel is null, and channelOn
        // below then counts it as enabled.
        val channel = nm?.getNotificationChannel("reminders")
        val pm = app.getSystemService(PowerManager::class.java)
        // appStandbyBucket only exists from API 28, and runCatching turns any exception into null,
        // so a null bucket means it is unknown.
        val standbyBucket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                app.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket
            }.getOrNull()
        } else {
            null
        }
        // The timestamps are copied as stored; lastDeliveredAt is also updated by AlarmReceiver
        // when a test reminder fires.
        val state = app.reminderState
        // batteryUnrestricted is false whenever PowerManager is unavailable, since null never
        // equals true.
        return HealthReport(
            notificationsOn = Notifier.canPost(app),
            channelOn = channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE,
            batteryUnrestricted =
                pm?.isIgnoringBatteryOptimizations(app.packageName) == true,
            standbyBucket = standbyBucket,
            nextAlarmAt = state.nextAlarmAt,
            lastDeliveredAt = state.lastDeliveredAt,
            lastReconcileAt = state.lastReconcileAt,
            oem = oem(),
        )
    }

    /**
     * The manufacturer is lowercased before matching, so "Xiaomi" matches and related brands share
     * one value, e.g. "Redmi" maps to XIAOMI.
     */
    fun oem(): Oem = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> Oem.XIAOMI
        "oppo", "realme", "vivo" -> Oem.OPPO
        "samsung" -> Oem.SAMSUNG
        "huawei", "honor" -> Oem.HUAWEI
        "oneplus" -> Oem.ONEPLUS
        else -> Oem.OTHER
    }

    // ---- Remediation intents (best-effort). ----

    fun notificationSettings(ctx: android.content.Context): Intent =
        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)

    /**
     * Opens the system-wide optimization list rather than a per-app screen, so no package is
     * attached.
     */
    fun batterySettings(): Intent =
        Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /**
     * The package: URI points the details screen at this app.
     */
    fun appDetails(ctx: android.content.Context): Intent =
        Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.fromParts("package", ctx.packageName, null),
        )

    /** Best-effort vendor autostart screens; null means "instructions only". */
    fun oemSettings(oem: Oem): Intent? = when (oem) {
        // Each vendor intent names only an explicit activity, and starting it fails if that
        // activity is absent on the device; OPPO, ONEPLUS and OTHER get null.
        Oem.XIAOMI -> Intent().setComponent(
            android.content.ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        // The same explicit-component pattern is used for the Samsung battery screen.
        Oem.SAMSUNG -> Intent().setComponent(
            android.content.ComponentName(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity",
            ),
        )
        // The same pattern is used for the Huawei startup manager list.
        Oem.HUAWEI -> Intent().setComponent(
            android.content.ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
        )
        else -> null
    }
}
