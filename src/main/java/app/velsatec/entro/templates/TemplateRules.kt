package app.velsatec.entro.templates

import app.velsatec.entro.rules.Boiler
import app.velsatec.entro.rules.BoilerFuel
import app.velsatec.entro.rules.Bollo
import app.velsatec.entro.rules.Revisione
import app.velsatec.entro.rules.VehicleCategory
import java.time.LocalDate
import java.time.YearMonth

/**
 * Derives the next deadline from a template + params by delegating to the pure
 * legal rules in `app.velsatec.entro.rules`. Rule failures (missing or
 * malformed params) surface as `null` rather than a crash.
 */
object TemplateRules {

    /**
     * The next deadline computed for [t] with filled [p], or `null` when the
     * template has no computed date or its parameters are not enough to derive one.
     */
    fun compute(t: Template, p: Map<String, String>): LocalDate? = try {
        // Any Throwable from parsing or the rules becomes null. A malformed registration or last
        // month yields null rather than a default.
        when (t) {
            Template.REVISIONE -> Revisione.next(
                vehicle(p),
                p[Params.REGISTRATION]?.let(YearMonth::parse),
                p[Params.LAST]?.let(YearMonth::parse),
            )
            // With no stored expiry month there is no date here, unlike Rolling, which falls back
            // to due.
            Template.BOLLO -> p[Params.EXPIRY_MONTH]?.let { Bollo.paymentDeadline(YearMonth.parse(it)) }
            Template.CALDAIA -> p[Params.LAST_DATE]
                ?.let { LocalDate.parse(it) }
                ?.let { Boiler.next(it, boilerYears(p)) }
            Template.TAGLIANDO -> p[Params.LAST_DATE]
                ?.let { LocalDate.parse(it).plusMonths(serviceMonths(p).toLong()) }
            else -> null // no computed date for the other templates
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * A missing or unrecognised vehicle falls back to CAR, so revisione still computes.
     */
    fun vehicle(p: Map<String, String>): VehicleCategory =
        p[Params.VEHICLE]?.let { runCatching { VehicleCategory.valueOf(it) }.getOrNull() }
            ?: VehicleCategory.CAR

    /**
     * Years added to the completion date. An explicit `Params.YEARS` wins;
     * otherwise [Boiler.intervalYears] decides from the fuel (default gas) and
     * the `Params.BIG` flag.
     */
    fun boilerYears(p: Map<String, String>): Int {
        // Any parsable integer wins as it stands, including zero or negatives, because it is not
        // clamped.
        p[Params.YEARS]?.toIntOrNull()?.let { return it }
        val fuel = p[Params.FUEL]?.let { runCatching { BoilerFuel.valueOf(it) }.getOrNull() }
            ?: BoilerFuel.GAS
        // Only the exact string "true" sets the big flag.
        return Boiler.intervalYears(fuel, p[Params.BIG] == "true")
    }

    /**
     * "0" gives 1 and "500" gives 120; a missing or non-numeric value gives 12.
     */
    fun serviceMonths(p: Map<String, String>): Int =
        p[Params.MONTHS]?.toIntOrNull()?.coerceIn(1, 120) ?: 12
}
