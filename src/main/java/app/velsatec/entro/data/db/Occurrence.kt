package app.velsatec.entro.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * A completed instance of a deadline.
 */
@Entity(
    tableName = "occurrences",
    indices = [Index("deadlineId")],
)
/**
 * An id of 0 lets Room assign the next key on insert.
 */
data class Occurrence(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deadlineId: Long,
    val dueDate: LocalDate,
    val completedAt: Long,
)
