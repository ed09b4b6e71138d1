/*
 * Room entity for the "subjects" table; an id of 0 lets Room assign one on insert, and createdAt
 * is stamped in epoch milliseconds when the object is built.
 */
package app.velsatec.entro.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

@Entity(tableName = "subjects")
data class Subject(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: SubjectKind,
    val name: String,
    val vehicleCategory: String? = null,
    val registration: String? = null,
    val birthDate: LocalDate? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
