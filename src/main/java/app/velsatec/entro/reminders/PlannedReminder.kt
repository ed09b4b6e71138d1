package app.velsatec.entro.reminders

import java.time.LocalDate

/**
 * A single planned reminder for a deadline. The `key` encodes
 * (deadline, due date, lead). [lead] is [SNOOZE] (-1) for a snooze reminder.
 */
data class PlannedReminder(
    val deadlineId: Long,
    val due: LocalDate,
    val lead: Int,
    val fireAt: Long,
) {
    /** Stable scheduler key. */
    val key: String get() = key(deadlineId, due, lead)

    companion object {
        /** Lead value marking a snooze reminder. */
        const val SNOOZE = -1

        // Deadline 7, due on epoch day 19000 with lead 3, gives "7:19000:3". A snooze gives
        // "7:19000:-1".
        fun key(deadlineId: Long, due: LocalDate, lead: Int): String = "$deadlineId:${due.toEpochDay()}:$lead"
    }
}
