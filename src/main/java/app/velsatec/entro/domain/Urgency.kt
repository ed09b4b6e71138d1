package app.velsatec.entro.domain

/** Urgency level derived from a deadline's dates. */
enum class Urgency { OVERDUE, GRACE, SOON, UPCOMING, LATER }
