package app.velsatec.entro.rules

import java.time.LocalDate
import java.time.Month
import java.time.MonthDay
import java.time.Year
import java.time.YearMonth

object Dates {
    fun endOfMonth(ym: YearMonth): LocalDate = ym.atEndOfMonth()

    /** The date of the anniversary [birth]'s month/day fell on in [year], clamping a leap-day birthday to Feb 28. */
    fun birthdayIn(birth: LocalDate, year: Int): LocalDate {
        val md = MonthDay.from(birth)
        // A Feb 29 birthday lands on Feb 28 in non-leap years.
        return if (md == MonthDay.of(Month.FEBRUARY, 29) && !Year.isLeap(year.toLong())) LocalDate.of(year, 2, 28)
        else md.atYear(year)
    }

    /** Next occurrence of [birth]'s anniversary on or after [date]. */
    fun birthdayOnOrAfter(birth: LocalDate, date: LocalDate): LocalDate {
        val thisYear = birthdayIn(birth, date.year)
        // Ties count: a birthday falling exactly on date is returned, not next year's.
        return if (thisYear.isBefore(date)) birthdayIn(birth, date.year + 1) else thisYear
    }

    /** Age in whole years on [on], i.e. full years since [birth]. */
    fun ageOn(birth: LocalDate, on: LocalDate): Int {
        // Born Feb 29: on Feb 28 of a non-leap year the birthday counts as reached, so the age
        // already increases.
        val years = on.year - birth.year
        // Before this year's birthday the current year of age hasn't been completed yet.
        return if (on.isBefore(birthdayIn(birth, on.year))) years - 1 else years
    }
}
