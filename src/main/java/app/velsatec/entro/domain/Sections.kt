package app.velsatec.entro.domain

import app.velsatec.entro.data.db.Deadline
import java.time.LocalDate
import java.time.YearMonth

/** Buckets deadlines into sections by urgency and due date. */
object Sections {

    fun of(d: Deadline, today: LocalDate): Section {
        val urgency = Urgencies.of(d, today)
        // Grace counts as overdue here, so a deadline past its due date never lands in THIS_MONTH.
        if (urgency == Urgency.OVERDUE || urgency == Urgency.GRACE) {
            return Section.OVERDUE
        }
        // Calendar month, not a day count: on Jan 30 a Feb 1 deadline falls in NEXT_3_MONTHS.
        if (YearMonth.from(d.dueDate) == YearMonth.from(today)) {
            return Section.THIS_MONTH
        }
        // Rolling window: anything due within three months from today.
        if (!d.dueDate.isAfter(today.plusMonths(3))) {
            return Section.NEXT_3_MONTHS
        }
        return Section.LATER
    }

    /** Groups in chronological section order; empty sections omitted. */
    fun group(
        list: List<Deadline>,
        today: LocalDate,
    ): List<Pair<Section, List<Deadline>>> {
        // Sorting before groupBy keeps each section ordered by date, then title; toSortedMap
        // orders sections by enum ordinal.
        return list
            .sortedWith(compareBy({ it.dueDate }, { it.title }))
            .groupBy { of(it, today) }
            .toSortedMap()
            .toList()
    }
}
