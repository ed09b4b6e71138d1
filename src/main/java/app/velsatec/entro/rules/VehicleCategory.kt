package app.velsatec.entro.rules

/**
 * Roadworthiness inspection ("revisione") cadence: first check [firstYears] after registration,
 * then every [everyYears].
 */
enum class VehicleCategory(val firstYears: Int, val everyYears: Int) {
    CAR(firstYears = 4, everyYears = 2),
    MOTORCYCLE(firstYears = 4, everyYears = 2),
    MOPED(firstYears = 4, everyYears = 2),
    LIGHT_TRUCK(firstYears = 4, everyYears = 2),
    /**
     * YEARLY is the only category whose first inspection comes after one year instead of four.
     */
    YEARLY(firstYears = 1, everyYears = 1),
}
