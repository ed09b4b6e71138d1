package app.velsatec.entro.reminders

import java.time.LocalDate
import java.time.LocalTime

/** A deadline, flattened into the wall-clock facts the planner needs. */
data class ReminderInput(
    val deadlineId: Long,
    val due: LocalDate,
    val dueTime: LocalTime?,     // typed time-of-day, if the user gave one
    val leads: List<Int>,        // days before the due date, one reminder each
    val updatedAt: Long,
    val archived: Boolean = false,
)
