package app.velsatec.entro.rules

/** Boiler fuel / power group, see [Boiler.intervalYears]. */
enum class BoilerFuel { GAS, LIQUID_SOLID, HEAT_PUMP }
