/*
 * Holds one deadline as a flat record that kotlinx.serialization can encode and decode, with dates
 * and recurrence kept as strings.
 */
package app.velsatec.entro.data.backup

import kotlinx.serialization.Serializable

/**
 * Input that lacks a defaulted property decodes to its default; id, template, category, title and
 * dueDate must be present.
 */
@Serializable
data class DeadlineDto(
    val id: Long,
    val subjectId: Long? = null,
    val template: String,
    val category: String,
    val title: String,
    val dueDate: String,
    val dueTime: String? = null,
    val recurUnit: String? = null,
    val recurEvery: Int = 1,
    val anchorDate: String? = null,
    val graceDays: Int = 0,
    val amountCents: Long? = null,
    val notes: String = "",
    val params: Map<String, String> = emptyMap(),
    val leadDays: List<Int> = emptyList(),
    val archived: Boolean = false,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
