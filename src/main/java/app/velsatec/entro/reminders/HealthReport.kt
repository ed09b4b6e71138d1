package app.velsatec.entro.reminders

import android.app.usage.UsageStatsManager

/** A snapshot of everything that affects whether reminders actually fire on this phone. */
data class HealthReport(
    val notificationsOn: Boolean,
    val channelOn: Boolean,
    val batteryUnrestricted: Boolean,
    val standbyBucket: Int?,
    val nextAlarmAt: Long,
    val lastDeliveredAt: Long,
    val lastReconcileAt: Long,
    val oem: Oem,
) {
    /**
     * Null means the bucket is unknown and counts as not restricted; higher bucket values are
     * stricter.
     */
    val restrictedBucket: Boolean
        get() = standbyBucket != null && standbyBucket >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED

    val allGood: Boolean get() = notificationsOn && channelOn
}
