/*
 * Urgency buckets, declared in the order Sections.group emits them.
 */
package app.velsatec.entro.domain

enum class Section { OVERDUE, THIS_MONTH, NEXT_3_MONTHS, LATER }
