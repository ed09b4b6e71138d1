/*
 * Ranks a deadline's urgency for a caller-given day from its due date and grace end, testing the
 * most severe case first.
 */
package app.velsatec.entro.domain

import app.velsatec.entro.data.db.Deadline
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Pure urgency math against a caller-supplied date. Thresholds hardcoded. */
object Urgencies {

    const val SOON_DAYS: Int = 7
    const val COUNTDOWN_DAYS: Int = 60

    /**
     * Positive when due lies after today; e.g. today Mar 1, due Mar 8 gives 7, which still counts
     * as SOON.
     */
    fun daysLeft(due: LocalDate, today: LocalDate): Long {
        return ChronoUnit.DAYS.between(today, due)
    }

    fun of(d: Deadline, today: LocalDate): Urgency {
        val daysLeft = daysLeft(d.dueDate, today)
        return when {
            today.isAfter(d.graceEnd) -> Urgency.OVERDUE
            // A negative count here means the due date has passed but today is still on or before
            // graceEnd.
            daysLeft < 0 -> Urgency.GRACE
            daysLeft <= SOON_DAYS -> Urgency.SOON
            daysLeft <= COUNTDOWN_DAYS -> Urgency.UPCOMING
            else -> Urgency.LATER
        }
    }
}
