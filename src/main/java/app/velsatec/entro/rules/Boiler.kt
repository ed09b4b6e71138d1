package app.velsatec.entro.rules

import java.time.LocalDate

/** Boiler (caldaia) inspection intervals, D.P.R. n. 74/2013: gas every 4 years below 100 kW, every
 *  2 years at 100 kW or more. Liquid/solid fuel every 2 years below 100 kW, yearly at 100 kW or more.
 *  Heat pumps use the gas values. */
object Boiler {
    /**
     * HEAT_PUMP deliberately copies the GAS branch; LIQUID_SOLID halves both GAS intervals.
     */
    fun intervalYears(fuel: BoilerFuel, kw100OrMore: Boolean): Int = when (fuel) {
        BoilerFuel.GAS -> if (kw100OrMore) 2 else 4
        BoilerFuel.LIQUID_SOLID -> if (kw100OrMore) 1 else 2
        BoilerFuel.HEAT_PUMP -> if (kw100OrMore) 2 else 4
    }

    /**
     * plusYears clamps a Feb 29 check to Feb 28 in a non-leap target year.
     */
    fun next(lastCheck: LocalDate, years: Int): LocalDate = lastCheck.plusYears(years.toLong())
}
