/*
 * Keeps the app settings in a private SharedPreferences file and mirrors them in a StateFlow, so
 * readers observe the same value that was last written. The flow starts from one read of the
 * stored values in load(), and each later change goes through update(), which writes every key and
 * then publishes the new object.
 */
package app.velsatec.entro.data

import android.content.Context
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Simple key/value settings persisted in SharedPreferences, exposed as a StateFlow. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * load() reads prefs while this field is being set, so prefs must stay declared above it;
     * moving it below would leave prefs unset during that read.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    private fun load(): AppSettings {
        val d = AppSettings()
        return AppSettings(
            theme = runCatching { ThemeMode.valueOf(prefs.getString("theme", d.theme.name)!!) }
                .getOrDefault(d.theme),
            reminderTime = LocalTime.of(
                (prefs.getInt("reminderMinutes", 9 * 60) / 60).coerceIn(0, 23),
                prefs.getInt("reminderMinutes", 9 * 60) % 60,
            ),
            defaultLeads = prefs.getString("defaultLeads", null)
                ?.split(',')?.mapNotNull { it.toIntOrNull() } ?: d.defaultLeads,
            onboardingDone = prefs.getBoolean("onboardingDone", false),
            notificationsAsked = prefs.getBoolean("notificationsAsked", false),
            lastExportAt = prefs.getLong("lastExportAt", 0L),
            backupNudgeDismissedAt = prefs.getLong("backupNudgeDismissedAt", 0L),
        )
    }

    fun update(f: (AppSettings) -> AppSettings) {
        // f gets the current value, so callers change only the fields they copy.
        val next = f(_state.value)
        prefs.edit()
            .putString("theme", next.theme.name)
            .putInt("reminderMinutes", next.reminderTime.hour * 60 + next.reminderTime.minute)
            .putString("defaultLeads", next.defaultLeads.sortedDescending().joinToString(","))
            .putBoolean("onboardingDone", next.onboardingDone)
            .putBoolean("notificationsAsked", next.notificationsAsked)
            .putLong("lastExportAt", next.lastExportAt)
            .putLong("backupNudgeDismissedAt", next.backupNudgeDismissedAt)
            .apply()
        // apply() writes to disk asynchronously, but the flow is updated at once with the new
        // value.
        _state.value = next
    }
}
