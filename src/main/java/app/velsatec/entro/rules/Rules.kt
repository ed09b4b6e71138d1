package app.velsatec.entro.rules

import java.time.LocalDate

/**
 * The date the Italian rules encoded by the app were last checked against the official sources.
 * If a figure changes upstream, fix the rule and bump this date.
 */
val RULES_CHECKED_ON: LocalDate = LocalDate.of(2026, 11, 27)
