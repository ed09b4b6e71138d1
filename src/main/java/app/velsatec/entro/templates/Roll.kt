package app.velsatec.entro.templates

import java.time.LocalDate

/**
 * The outcome of [Rolling.next]: the instance advances, a new date must be
 * asked for, or the item ends.
 */
sealed interface Roll {
    /** The new due date, and the params to persist on the advanced instance. */
    data class Next(
        val due: LocalDate,
        val params: Map<String, String>,
    ) : Roll

    /** The new date depends on the renewed document; [suggested] pre-fills the date entry. */
    data class AskNewDate(val suggested: LocalDate) : Roll

    /** This occurrence is done and the instance archives after it. */
    data object Finish : Roll
}
