package app.velsatec.entro.rules

import java.time.LocalDate
import java.time.MonthDay

/** Italian public (banking) holidays: the fixed civic ones, plus Easter Monday. */
object ItalianHolidays {
    /**
     * Matched on month/day only, so each entry applies every year unless isHoliday excludes it by
     * year.
     */
    private val fixed = setOf(
        MonthDay.of(1, 1),   // Capodanno
        MonthDay.of(1, 6),   // Epifania
        MonthDay.of(4, 25),  // Liberazione
        MonthDay.of(5, 1),   // Lavoro
        MonthDay.of(6, 2),   // Repubblica
        MonthDay.of(8, 15),  // Assunzione
        MonthDay.of(10, 4),  // only from 2026
        MonthDay.of(11, 1),  // Ognissanti
        MonthDay.of(12, 8),  // Immacolata
        MonthDay.of(12, 25), // Natale
        MonthDay.of(12, 26), // S. Stefano
    )

    /** Easter Sunday for [year] (Anonymous Gregorian algorithm). */
    fun easter(year: Int): LocalDate {
        // Example: 2024 gives h = 4, l = 5, m = 0, so month 3, day 31: March 31.
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = ((h + l - 7 * m + 114) % 31) + 1
        return LocalDate.of(year, month, day)
    }

    fun isHoliday(date: LocalDate): Boolean {
        if (MonthDay.from(date) in fixed) {
            // Oct 4 is a holiday only from 2026 on.
            if (date.monthValue == 10 && date.dayOfMonth == 4 && date.year < 2026) return false
            return true
        }
        // Easter Sunday itself isn't listed; it is a Sunday, which WorkingDays already treats as
        // non-working.
        return date == easter(date.year).plusDays(1) // Pasquetta
    }
}
