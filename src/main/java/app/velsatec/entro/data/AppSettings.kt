package app.velsatec.entro.data

import java.time.LocalTime

/** Preferences as a single immutable snapshot. */
data class AppSettings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val reminderTime: LocalTime = LocalTime.of(9, 0),
    val defaultLeads: List<Int> = listOf(30, 7, 1, 0),
    val onboardingDone: Boolean = false,
    val notificationsAsked: Boolean = false,
    val lastExportAt: Long = 0L,
    val backupNudgeDismissedAt: Long = 0L,
)
