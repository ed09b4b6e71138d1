/*
 * Declares the Room queries over three tables: subjects, deadlines that may point at a subject
 * through a nullable subjectId, and occurrences that record completions of a deadline. The Flow
 * queries emit again whenever Room sees their table change, while the suspend versions do one-time
 * reads and writes. Nothing here cascades, so deleting a subject or deadline leaves dependent rows
 * unless detachSubject or deleteHistory is also called. Backup reads through the all* queries, and
 * restore goes through replaceAll.
 */
package app.velsatec.entro.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EntroDao {

    // ── Subjects ──
    @Query("SELECT * FROM subjects ORDER BY createdAt")
    fun subjects(): Flow<List<Subject>>

    @Query("SELECT * FROM subjects WHERE id = :id")
    suspend fun getSubject(id: Long): Subject?

    @Insert
    suspend fun insert(s: Subject): Long

    /**
     * Matches rows by primary key, so a Subject whose id is not in the table changes nothing.
     */
    @Update
    suspend fun update(s: Subject)

    /**
     * Deadlines that reference this subject keep their subjectId; detachSubject is what clears
     * those.
     */
    @Delete
    suspend fun delete(s: Subject)

    /** Detach a subject from its deadlines without deleting the deadlines. */
    @Query("UPDATE deadlines SET subjectId = NULL WHERE subjectId = :subjectId")
    suspend fun detachSubject(subjectId: Long)

    // ── Deadlines ──
    @Query("SELECT * FROM deadlines ORDER BY dueDate")
    fun deadlines(): Flow<List<Deadline>>

    /**
     * One-time snapshot in the same dueDate order as deadlines().
     */
    @Query("SELECT * FROM deadlines ORDER BY dueDate")
    suspend fun allDeadlines(): List<Deadline>

    @Query("SELECT * FROM deadlines WHERE id = :id")
    suspend fun getDeadline(id: Long): Deadline?

    @Query("SELECT * FROM deadlines WHERE id = :id")
    fun deadline(id: Long): Flow<Deadline?>

    /**
     * Returns the new row id; an id of 0 lets SQLite assign one.
     */
    @Insert
    suspend fun insert(d: Deadline): Long

    @Update
    suspend fun update(d: Deadline)

    @Delete
    suspend fun delete(d: Deadline)

    // ── Occurrences (history) ──
    @Insert
    suspend fun insert(o: Occurrence): Long

    /**
     * Newest completion first.
     */
    @Query("SELECT * FROM occurrences WHERE deadlineId = :deadlineId ORDER BY completedAt DESC")
    fun history(deadlineId: Long): Flow<List<Occurrence>>

    @Query("DELETE FROM occurrences WHERE id = :id")
    suspend fun deleteOccurrence(id: Long)

    /**
     * Removes only the completions; the deadline row itself stays.
     */
    @Query("DELETE FROM occurrences WHERE deadlineId = :deadlineId")
    suspend fun deleteHistory(deadlineId: Long)

    // ── Bulk backup / restore ──
    @Query("DELETE FROM occurrences")
    suspend fun clearOccurrences()

    @Query("DELETE FROM deadlines")
    suspend fun clearDeadlines()

    @Query("DELETE FROM subjects")
    suspend fun clearSubjects()

    /**
     * With REPLACE, a row whose id already exists is deleted and inserted again instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSubjects(s: List<Subject>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDeadlines(d: List<Deadline>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putOccurrences(o: List<Occurrence>)

    @Query("SELECT * FROM subjects")
    suspend fun allSubjects(): List<Subject>

    @Query("SELECT * FROM occurrences")
    suspend fun allOccurrences(): List<Occurrence>

    /**
     * Replace the entire data set: clear all tables, then insert the given rows.
     */
    @Transaction
    suspend fun replaceAll(
        subjects: List<Subject>,
        deadlines: List<Deadline>,
        occurrences: List<Occurrence>,
    ) {
        // Tables are cleared children first; the schema declares no foreign keys, so the database
        // itself does not enforce this order.
        clearOccurrences()
        clearDeadlines()
        clearSubjects()
        // Rows keep the ids they carry, so subjectId and deadlineId links inside the backup still
        // match; with @Transaction, a failure rolls back the clears too and the old data stays.
        putSubjects(subjects)
        putDeadlines(deadlines)
        putOccurrences(occurrences)
    }
}
