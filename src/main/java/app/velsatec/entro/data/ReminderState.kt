/*
 * Each property reads or writes its own key in one private preferences file with no caching of its
 * own; writes use apply, so they reach disk asynchronously.
 */
package app.velsatec.entro.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Small persisted state for the reminder scheduling: fired reminder keys,
 * snooze deadlines (stored as "key=millis"), the next expected alarm, and
 * delivery/reconcile timestamps.
 */
class ReminderState(context: Context) {
    private val prefs = context.getSharedPreferences("reminder_state", Context.MODE_PRIVATE)

    /**
     * Returns a separate copy, so callers change the stored set only by assigning a whole new one.
     */
    var fired: Set<String>
        get() = prefs.getStringSet("fired", emptySet())!!.toSet()
        set(v) = prefs.edit().putStringSet("fired", v).apply()

    var snoozes: Map<String, Long>
        get() = prefs.getStringSet("snoozes", emptySet())!!
            .mapNotNull { e ->
                val i = e.lastIndexOf('=')
                // Splits at the last '=', so keys may contain '='; for example "a=b=5" gives key
                // "a=b" and 5, while entries with no key or a non-numeric time are dropped.
                if (i <= 0) null else e.substring(0, i) to (e.substring(i + 1).toLongOrNull() ?: return@mapNotNull null)
            }
            .toMap()
        set(v) = prefs.edit().putStringSet("snoozes", v.map { "${it.key}=${it.value}" }.toSet()).apply()

    var nextAlarmAt: Long
        get() = prefs.getLong("nextAlarmAt", 0L)
        set(v) = prefs.edit().putLong("nextAlarmAt", v).apply()

    var lastDeliveredAt: Long
        get() = prefs.getLong("lastDeliveredAt", 0L)
        set(v) = prefs.edit().putLong("lastDeliveredAt", v).apply()

    var lastReconcileAt: Long
        get() = prefs.getLong("lastReconcileAt", 0L)
        set(v) = prefs.edit().putLong("lastReconcileAt", v).apply()
}
