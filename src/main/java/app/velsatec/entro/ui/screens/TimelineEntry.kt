package app.velsatec.entro.ui.screens

import app.velsatec.entro.data.db.Deadline
import java.time.LocalDate

/** One row in a deadline's timeline: an occurrence date and whether it is [projected]. */
data class TimelineEntry(val deadline: Deadline, val date: LocalDate, val projected: Boolean)
