package app.velsatec.entro.rules

import java.time.DayOfWeek
import java.time.LocalDate

object WorkingDays {
    /** A non-working day for the purpose of deadlines (weekends + Italian public/banking holidays). */
    fun isNonWorking(date: LocalDate): Boolean =
        date.dayOfWeek == DayOfWeek.SATURDAY ||
            date.dayOfWeek == DayOfWeek.SUNDAY ||
            ItalianHolidays.isHoliday(date)

    /** If [date] falls on a non-working day, move to the next working day; otherwise unchanged. */
    fun onOrNext(date: LocalDate): LocalDate {
        var d = date
        // Chained closures are stepped through: an Easter weekend runs Saturday, Sunday, Pasquetta
        // and lands on Tuesday.
        while (isNonWorking(d)) d = d.plusDays(1)
        return d
    }
}
