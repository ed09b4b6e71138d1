package app.velsatec.entro.templates

/**
 * Stable keys for a template's `params` map, shared with [TemplateRules] and
 * [Rolling] so the string keys cannot drift.
 */
object Params {
    /**
     * Keys below are read and written as plain strings in params.
     */
    const val VEHICLE = "vehicle"
    const val REGISTRATION = "registration"
    const val GROUP = "group"
    const val BIRTH = "birth"

    /** bollo expiry month, as a `YearMonth` string. */
    const val EXPIRY_MONTH = "expiryMonth"
    const val BIG = "big"
    const val FUEL = "fuel"

    /** explicit boiler maintenance interval in years (caldaia). */
    const val YEARS = "years"
    /**
     * Tagliando interval in months; TemplateRules clamps it to 1..120 and defaults to 12.
     */
    const val MONTHS = "months"
    /**
     * Revisione's last test month as a YearMonth string; rolling stores the completion month here.
     */
    const val LAST = "last"

    /** last serviced / maintained date, as an ISO `LocalDate` string (caldaia/tagliando). */
    const val LAST_DATE = "lastDate"

    const val PAPER = "paper"
}
