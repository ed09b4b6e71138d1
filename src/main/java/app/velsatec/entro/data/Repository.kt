/*
 * Keeps the app's deadlines, subjects and completion history in step with EntroDao, offering live
 * Flows, one-shot reads and writes that each finish by calling onChanged. Marking a deadline done
 * returns a Done that undoDone writes back, and deleting returns a Deleted that restore writes
 * back, so callers can offer undo. Backups go out and come in through BackupCodec, and a merge
 * re-numbers incoming rows above the local maximum ids.
 */
package app.velsatec.entro.data

import app.velsatec.entro.data.backup.BackupCodec
import app.velsatec.entro.data.backup.ExportFile
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.EntroDao
import app.velsatec.entro.data.db.Occurrence
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.templates.Roll
import app.velsatec.entro.templates.Rolling
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Wraps [EntroDao]. Every mutation calls [onChanged] once it is written.
 */
class Repository(
    private val dao: EntroDao,
    private val onChanged: suspend () -> Unit,
) {
    /**
     * Archived rows are dropped from each emitted list, while allDeadlines passes them through
     * unchanged.
     */
    val deadlines: Flow<List<Deadline>> = dao.deadlines().map { it.filterNot { d -> d.archived } }
    val allDeadlines: Flow<List<Deadline>> = dao.deadlines()
    val subjects: Flow<List<Subject>> = dao.subjects()

    fun deadline(id: Long) = dao.deadline(id)
    fun history(id: Long) = dao.history(id)

    /** All deadlines that are not archived. */
    suspend fun activeDeadlines(): List<Deadline> = dao.allDeadlines().filterNot { it.archived }

    suspend fun getDeadline(id: Long) = dao.getDeadline(id)
    suspend fun getSubject(id: Long) = dao.getSubject(id)
    suspend fun allSubjects() = dao.allSubjects()

    // ---- Deadlines ----

    suspend fun save(d: Deadline): Long {
        val now = System.currentTimeMillis()
        // An id of 0 marks an unsaved deadline, so insert stamps both timestamps; an update only
        // moves updatedAt and keeps the createdAt already on d.
        val id = if (d.id == 0L) {
            dao.insert(d.copy(createdAt = now, updatedAt = now))
        } else {
            dao.update(d.copy(updatedAt = now))
            d.id
        }
        onChanged()
        return id
    }

    /**
     * Records a completion on [completedOn] and moves the deadline on: to [newDue] when
     * given, otherwise as [Rolling] decides; when nothing follows it is archived.
     * Returns null when the deadline does not exist.
     */
    suspend fun markDone(id: Long, completedOn: LocalDate, newDue: LocalDate? = null): Done? {
        // The occurrence stores the due date as it was before this completion, not the date being
        // completed on.
        val before = dao.getDeadline(id) ?: return null
        val occ = dao.insert(
            Occurrence(deadlineId = before.id, dueDate = before.dueDate, completedAt = System.currentTimeMillis()),
        )
        val roll = Rolling.next(
            before.templateRef, before.paramMap, before.dueDate, before.anchorDate,
            before.recurrence, completedOn,
        )
        val now = System.currentTimeMillis()
        // The branches are checked in order, so an explicit newDue takes precedence over whatever
        // Rolling returned.
        val after = when {
            // The caller pushed it out. Params are untouched; the anchor only follows
            // the new date when there is no recurrence.
            newDue != null -> before.copy(
                dueDate = newDue,
                anchorDate = if (before.recurrence == null) newDue else before.anchorDate,
                updatedAt = now,
            )
            // Unlike the newDue branch, a rolled step also replaces the stored params with the
            // ones Rolling produced.
            roll is Roll.Next -> before.copy(
                dueDate = roll.due,
                paramsJson = Deadline.encodeParams(roll.params),
                updatedAt = now,
            )
            // External "senaste" left missing: re-ask, opened on a smart-filled date.
            roll is Roll.AskNewDate -> before.copy(dueDate = roll.suggested, updatedAt = now)
            else -> before.copy(archived = true, updatedAt = now)
        }
        dao.update(after)
        onChanged()
        // nextDue is null exactly when this completion archived the deadline.
        return Done(before, occ, after.dueDate.takeIf { !after.archived })
    }

    data class Done(val before: Deadline, val occurrenceId: Long, val nextDue: LocalDate?)

    /** Reverses [markDone]. */
    suspend fun undoDone(done: Done) {
        /**
         * The whole earlier row is written back, including its due date, params and archived flag,
         * so any edit made after markDone is lost. Only updatedAt is refreshed.
         */
        dao.update(done.before.copy(updatedAt = System.currentTimeMillis()))
        dao.deleteOccurrence(done.occurrenceId)
        onChanged()
    }

    suspend fun delete(id: Long): Deleted? {
        val before = dao.getDeadline(id) ?: return null
        // Read the rows for undo before the cascade wipes them.
        val snapshot = dao.allOccurrences().filter { it.deadlineId == id }
        // History rows are removed before the deadline itself, and the snapshot above was read
        // before either delete.
        dao.deleteHistory(id)
        dao.delete(before)
        onChanged()
        return Deleted(before, snapshot)
    }

    data class Deleted(val deadline: Deadline, val history: List<Occurrence>)

    suspend fun restore(del: Deleted) {
        /**
         * The rows are written back with their original ids, and the deadline goes in before the
         * occurrences whose deadlineId points to it.
         */
        dao.putDeadlines(listOf(del.deadline))
        dao.putOccurrences(del.history)
        onChanged()
    }

    // ---- Subjects ----

    suspend fun saveSubject(s: Subject): Long {
        // Subjects get no timestamps, unlike deadlines in save.
        val id = if (s.id == 0L) dao.insert(s) else { dao.update(s); s.id }
        onChanged()
        return id
    }

    suspend fun deleteSubject(s: Subject) {
        dao.detachSubject(s.id)
        dao.delete(s)
        onChanged()
    }

    // ---- Import / export ----

    suspend fun exportFile(): ExportFile {
        return BackupCodec.toFile(
            subjects = dao.allSubjects(),
            deadlines = dao.allDeadlines(),
            history = dao.allOccurrences(),
            exportedAt = LocalDateTime.now().withNano(0).toString(),
        )
    }

    enum class ImportMode { MERGE, REPLACE }

    suspend fun import(f: ExportFile, mode: ImportMode) {
        when (mode) {
            // REPLACE hands all three decoded lists to replaceAll in a single call.
            ImportMode.REPLACE -> dao.replaceAll(
                BackupCodec.subjects(f), BackupCodec.deadlines(f), BackupCodec.history(f),
            )
            ImportMode.MERGE -> {
                // Re-id from MAX(id) so imported rows never collide with local ones.
                val (mergedSubjects, mergedDeadlines, mergedHistory) = BackupCodec.remapForMerge(
                    f,
                    maxSubjectId = dao.allSubjects().maxOfOrNull { it.id } ?: 0L,
                    maxDeadlineId = dao.allDeadlines().maxOfOrNull { it.id } ?: 0L,
                    maxOccurrenceId = dao.allOccurrences().maxOfOrNull { it.id } ?: 0L,
                )
                // Subjects, then deadlines, then history are written, so each occurrence arrives
                // after the deadline its deadlineId names.
                dao.putSubjects(mergedSubjects)
                dao.putDeadlines(mergedDeadlines)
                dao.putOccurrences(mergedHistory)
            }
        }
        // onChanged fires once after either mode has finished writing.
        onChanged()
    }
}
