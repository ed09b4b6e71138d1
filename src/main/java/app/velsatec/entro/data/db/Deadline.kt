package app.velsatec.entro.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import app.velsatec.entro.rules.Recurrence
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import app.velsatec.entro.templates.Template
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.Json

/**
 * One tracked deadline. [template] is a [Template.id]; its parameters are kept as a JSON object
 * in [paramsJson] and its reminder leads (days before the due date) as a JSON array in
 * [leadDays].
 */
@Entity(
    tableName = "deadlines",
    indices = [Index("subjectId"), Index("dueDate")],
)
data class Deadline(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val subjectId: Long? = null,
    val template: String,
    val category: Category,
    val title: String,
    val dueDate: LocalDate,
    val dueTime: LocalTime? = null,
    val recurUnit: RecurrenceUnit? = null,
    val recurEvery: Int = 1,
    val anchorDate: LocalDate = dueDate,
    val graceDays: Int = 0,
    val amountCents: Long? = null,
    val notes: String = "",
    @ColumnInfo(name = "params") val paramsJson: String = "{}",
    val leadDays: String = "[]",
    val archived: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
) {
    /** The template this deadline was made from ([Template.BLANK] for an unknown id). */
    val templateRef: Template get() = Template.byId(template)

    /** The decoded [paramsJson]; empty when it does not parse. */
    val paramMap: Map<String, String>
        get() = runCatching { Json.decodeFromString<Map<String, String>>(paramsJson) }.getOrDefault(emptyMap())

    /** The decoded [leadDays]; empty when it does not parse. */
    val leads: List<Int>
        get() = runCatching { Json.decodeFromString<List<Int>>(leadDays) }.getOrDefault(emptyList())

    /** The user recurrence, or null when [recurUnit] is not set. */
    val recurrence: Recurrence? get() = recurUnit?.let { Recurrence(it, recurEvery) }

    /** The last day of the grace period: the due date plus [graceDays]. */
    val graceEnd: LocalDate get() = dueDate.plusDays(graceDays.toLong())

    companion object {
        fun encodeParams(params: Map<String, String>): String = Json.encodeToString(params)

        fun encodeLeads(leads: List<Int>): String = Json.encodeToString(leads)
    }
}
