package app.velsatec.entro.rules

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * A recurring rhythm: every [every] × [unit] from a chosen first due date.
 * The occurrences are anchored to the first due date: occurrence `index` is `anchor + index × every × unit`.
 */
data class Recurrence(val unit: RecurrenceUnit, val every: Int) {
    /**
     * With every = 0 every occurrence equals the anchor.
     */
    init { require(every >= 1) }

    /** The [index]-th occurrence (index = 0 is the anchor itself). */
    fun occurrence(anchor: LocalDate, index: Long): LocalDate = when (unit) {
        // Each index is computed from the anchor, not from the previous result, so month ends
        // don't drift: Jan 31 gives Feb 28/29, then Mar 31.
        RecurrenceUnit.DAYS -> anchor.plusDays(index * every)
        RecurrenceUnit.WEEKS -> anchor.plusWeeks(index * every)
        RecurrenceUnit.MONTHS -> anchor.plusMonths(index * every)
        RecurrenceUnit.YEARS -> anchor.plusYears(index * every)
    }

    /** The next occurrence strictly after [current]. */
    fun nextAfter(anchor: LocalDate, current: LocalDate): LocalDate {
        val step = every.toLong()
        val kEstimate = when (unit) {
            RecurrenceUnit.DAYS -> ChronoUnit.DAYS.between(anchor, current) / step
            RecurrenceUnit.WEEKS -> ChronoUnit.WEEKS.between(anchor, current) / step
            RecurrenceUnit.MONTHS -> ChronoUnit.MONTHS.between(anchor, current) / step
            RecurrenceUnit.YEARS -> ChronoUnit.YEARS.between(anchor, current) / step
        }
        // Start a bit before the estimate (month-arithmetic can drift) and step until we're past `current`.
        var k = (kEstimate - 1).coerceAtLeast(1)
        // Starts at index 1 at the lowest, so the anchor itself is never returned.
        while (!occurrence(anchor, k).isAfter(current)) k++
        return occurrence(anchor, k)
    }
}
