package app.velsatec.entro.rules

import java.time.LocalDate
import java.time.YearMonth

/** Car roadworthiness inspection ("revisione"). */
object Revisione {
    /**
     * The expiry of the revisione that's next due. If a revisione was [lastRevisione] (done in that
     * month) the next falls [VehicleCategory.everyYears] later; otherwise this is the *first* inspection,
     * due [VehicleCategory.firstYears] after [registration] — e.g. a car registered in June gets its first
     * revisione in June 4 years later, not immediately. Both are due at the end of the expiry month.
     */
    fun next(category: VehicleCategory, registration: YearMonth?, lastRevisione: YearMonth?): LocalDate? = when {
        // A recorded last inspection takes precedence over registration when both are given.
        lastRevisione != null -> Dates.endOfMonth(lastRevisione.plusYears(category.everyYears.toLong()))
        // Example: CAR registered June, firstYears 4: due at the end of June four years later.
        registration != null -> Dates.endOfMonth(registration.plusYears(category.firstYears.toLong()))
        else -> null
    }

    /** After the user completes the inspection in [doneOn], the new expiry = end of that month + every years. */
    fun afterDone(category: VehicleCategory, doneOn: LocalDate): LocalDate =
        Dates.endOfMonth(YearMonth.from(doneOn).plusYears(category.everyYears.toLong()))
}
