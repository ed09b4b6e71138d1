package app.velsatec.entro.data.backup

import kotlinx.serialization.Serializable

/** Backup form of an occurrence. */
@Serializable
data class OccurrenceDto(
    val id: Long,
    val deadlineId: Long,
    val dueDate: String,
    val completedAt: Long,
)
