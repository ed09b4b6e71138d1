package app.velsatec.entro.rules

import java.time.LocalDate
import java.time.YearMonth

/**
 * Bollo auto (motor vehicle excise).
 *
 * The tax is due by the end of the month following the expiry month, moved to the following
 * business day if that falls on a weekend or holiday.
 *
 * For vehicles registered from 2028 the registration month is the month the bollo is due in,
 * see [regime2028Deadline].
 */
object Bollo {
    /** Latest payment date for a bollo that *expires* in [expiry] (the on-time deadline). */
    fun paymentDeadline(expiry: YearMonth): LocalDate = WorkingDays.onOrNext(Dates.endOfMonth(expiry.plusMonths(1)))

    /** The expiry month of the *next* bollo (one year later). */
    fun nextExpiry(expiry: YearMonth): YearMonth = expiry.plusYears(1)

    /**
     * Payment deadline under the 2028+ calendar regime: the bollo for a vehicle registered in
     * [registration]'s month and due in calendar [year] is paid by the end of that same month
     * ([registration].month of [year]); the deadline is the following business day if it falls on a
     * weekend or holiday. Returns null when [registration] is before 2028.
     */
    fun regime2028Deadline(registration: YearMonth, year: Int): LocalDate? {
        // Registrations before 2028 get null rather than a date under the older rule.
        if (registration.year < 2028) return null
        // The registration month is itself the due month, with no one-month shift as in
        // paymentDeadline.
        val expiry = YearMonth.of(year, registration.month)
        // Example: registered in March, any year: deadline is March 31, or the next working day
        // after it.
        return WorkingDays.onOrNext(Dates.endOfMonth(expiry))
    }
}
