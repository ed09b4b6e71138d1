/*
 * Step units that Recurrence multiplies by its count to build occurrence dates.
 */
package app.velsatec.entro.rules

enum class RecurrenceUnit { DAYS, WEEKS, MONTHS, YEARS }
