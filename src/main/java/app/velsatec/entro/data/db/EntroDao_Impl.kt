/*
 * Implements the subject, deadline and occurrence queries of EntroDao directly on Room's
 * connection API. Rows are written by insert, update and delete adapters, each built from a SQL
 * string and a shared bind function. They are read back by readSubjects, readDeadlines and
 * readOccurrences, which find columns by name. Each bind function must fill its placeholders in
 * the order of the matching column constant, and each update adapter binds the id once more for
 * its WHERE clause. Plain id-keyed statements go through execute, and replaceAll runs the
 * interface's own body inside a single transaction.
 */
package app.velsatec.entro.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * [EntroDao] on Room 2.8's connection API. Writes run on the writer connection in a
 * transaction, reads on a reader; the Flow queries observe their tables through the database's
 * invalidation tracker, so they emit again after every write to them.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class EntroDao_Impl(
    private val __db: RoomDatabase,
) : EntroDao {
    /**
     * Plain insert: the id goes through nullif(?, 0), so a new Subject with id 0 gets a rowid from
     * SQLite, and a constraint conflict aborts the statement with an exception instead of
     * overwriting a row.
     */
    private val __insertSubject = insertAdapter<Subject>("INSERT OR ABORT INTO `subjects` $SUBJECT_COLUMNS", ::bindSubject)
    /**
     * Restore insert: INSERT OR REPLACE keeps a non-zero id from the backup and overwrites any row
     * that already has that id; only putSubjects uses it.
     */
    private val __putSubject = insertAdapter<Subject>("INSERT OR REPLACE INTO `subjects` $SUBJECT_COLUMNS", ::bindSubject)
    /**
     * Binds all seven columns through bindSubject at positions 1 to 7, then the id again at 8 for
     * the WHERE clause; the row is found by id alone, and its id is rewritten with the same value.
     */
    private val __updateSubject = deleteOrUpdateAdapter<Subject>(
        "UPDATE OR ABORT `subjects` SET `id` = ?,`kind` = ?,`name` = ?,`vehicleCategory` = ?,`registration` = ?,`birthDate` = ?,`createdAt` = ? WHERE `id` = ?",
    ) { stmt, s -> bindSubject(stmt, s); stmt.bindLong(8, s.id) }
    /**
     * Only the id is bound, so the other fields of the passed Subject need not match the stored
     * row.
     */
    private val __deleteSubject = deleteOrUpdateAdapter<Subject>("DELETE FROM `subjects` WHERE `id` = ?") { stmt, s -> stmt.bindLong(1, s.id) }

    private val __insertDeadline = insertAdapter<Deadline>("INSERT OR ABORT INTO `deadlines` $DEADLINE_COLUMNS", ::bindDeadline)
    private val __putDeadline = insertAdapter<Deadline>("INSERT OR REPLACE INTO `deadlines` $DEADLINE_COLUMNS", ::bindDeadline)
    /**
     * Eighteen columns from bindDeadline at positions 1 to 18, then the id at 19 for the WHERE
     * clause.
     */
    private val __updateDeadline = deleteOrUpdateAdapter<Deadline>(
        "UPDATE OR ABORT `deadlines` SET `id` = ?,`subjectId` = ?,`template` = ?,`category` = ?,`title` = ?,`dueDate` = ?,`dueTime` = ?,`recurUnit` = ?,`recurEvery` = ?,`anchorDate` = ?,`graceDays` = ?,`amountCents` = ?,`notes` = ?,`params` = ?,`leadDays` = ?,`archived` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?",
    ) { stmt, d -> bindDeadline(stmt, d); stmt.bindLong(19, d.id) }
    private val __deleteDeadline = deleteOrUpdateAdapter<Deadline>("DELETE FROM `deadlines` WHERE `id` = ?") { stmt, d -> stmt.bindLong(1, d.id) }

    /**
     * Occurrences have no update or delete adapter; they are removed by id or by deadline through
     * execute.
     */
    private val __insertOccurrence = insertAdapter<Occurrence>("INSERT OR ABORT INTO `occurrences` $OCCURRENCE_COLUMNS", ::bindOccurrence)
    private val __putOccurrence = insertAdapter<Occurrence>("INSERT OR REPLACE INTO `occurrences` $OCCURRENCE_COLUMNS", ::bindOccurrence)

    // ── Subjects ──

    override fun subjects(): Flow<List<Subject>> = createFlow(__db, false, arrayOf("subjects")) { connection ->
        connection.prepare("SELECT * FROM subjects ORDER BY createdAt").use { readSubjects(it) }
    }

    /**
     * The id is the primary key, so at most one row comes back, and firstOrNull gives null when
     * none matches.
     */
    override suspend fun getSubject(id: Long): Subject? = performSuspending(__db, true, false) { connection ->
        connection.prepare("SELECT * FROM subjects WHERE id = ?").use { stmt ->
            stmt.bindLong(1, id)
            readSubjects(stmt).firstOrNull()
        }
    }

    /**
     * Returns the rowid SQLite assigned; the passed Subject is not changed, so a caller that needs
     * the new id must use this value.
     */
    override suspend fun insert(s: Subject): Long = performSuspending(__db, false, true) { connection ->
        __insertSubject.insertAndReturnId(connection, s)
    }

    /**
     * handle returns the number of changed rows, which is dropped, so an id with no row updates
     * nothing and raises no error; the trailing Unit makes the function return Unit.
     */
    override suspend fun update(s: Subject) = performSuspending(__db, false, true) { connection ->
        __updateSubject.handle(connection, s)
        Unit
    }

    override suspend fun delete(s: Subject) = performSuspending(__db, false, true) { connection ->
        __deleteSubject.handle(connection, s)
        Unit
    }

    /**
     * Clears the link on every deadline of the subject and keeps the deadlines themselves; the
     * subject row is not touched here.
     */
    override suspend fun detachSubject(subjectId: Long) =
        execute("UPDATE deadlines SET subjectId = NULL WHERE subjectId = ?", subjectId)

    // ── Deadlines ──

    override fun deadlines(): Flow<List<Deadline>> = createFlow(__db, false, arrayOf("deadlines")) { connection ->
        connection.prepare("SELECT * FROM deadlines ORDER BY dueDate").use { readDeadlines(it) }
    }

    /**
     * One-shot read of the same query that deadlines() observes, for callers that need a snapshot
     * instead of a stream.
     */
    override suspend fun allDeadlines(): List<Deadline> = performSuspending(__db, true, false) { connection ->
        connection.prepare("SELECT * FROM deadlines ORDER BY dueDate").use { readDeadlines(it) }
    }

    override suspend fun getDeadline(id: Long): Deadline? = performSuspending(__db, true, false) { connection ->
        connection.prepare("SELECT * FROM deadlines WHERE id = ?").use { stmt ->
            stmt.bindLong(1, id)
            readDeadlines(stmt).firstOrNull()
        }
    }

    /**
     * Observes the whole deadlines table, so it re-runs after a write to any deadline, not only
     * this one, and emits null once the row is deleted.
     */
    override fun deadline(id: Long): Flow<Deadline?> = createFlow(__db, false, arrayOf("deadlines")) { connection ->
        connection.prepare("SELECT * FROM deadlines WHERE id = ?").use { stmt ->
            stmt.bindLong(1, id)
            readDeadlines(stmt).firstOrNull()
        }
    }

    override suspend fun insert(d: Deadline): Long = performSuspending(__db, false, true) { connection ->
        __insertDeadline.insertAndReturnId(connection, d)
    }

    override suspend fun update(d: Deadline) = performSuspending(__db, false, true) { connection ->
        __updateDeadline.handle(connection, d)
        Unit
    }

    override suspend fun delete(d: Deadline) = performSuspending(__db, false, true) { connection ->
        __deleteDeadline.handle(connection, d)
        Unit
    }

    // ── Occurrences (history) ──

    override suspend fun insert(o: Occurrence): Long = performSuspending(__db, false, true) { connection ->
        __insertOccurrence.insertAndReturnId(connection, o)
    }

    /**
     * Watches only the occurrences table and lists the newest completion first.
     */
    override fun history(deadlineId: Long): Flow<List<Occurrence>> = createFlow(__db, false, arrayOf("occurrences")) { connection ->
        connection.prepare("SELECT * FROM occurrences WHERE deadlineId = ? ORDER BY completedAt DESC").use { stmt ->
            stmt.bindLong(1, deadlineId)
            readOccurrences(stmt)
        }
    }

    override suspend fun deleteOccurrence(id: Long) = execute("DELETE FROM occurrences WHERE id = ?", id)

    /**
     * Removes every occurrence of one deadline and leaves the deadline row as it is.
     */
    override suspend fun deleteHistory(deadlineId: Long) =
        execute("DELETE FROM occurrences WHERE deadlineId = ?", deadlineId)

    // ── Bulk backup / restore ──

    override suspend fun clearOccurrences() = execute("DELETE FROM occurrences")

    /**
     * Clears the whole table with no WHERE clause; each clear runs in its own transaction unless
     * it is called inside another one.
     */
    override suspend fun clearDeadlines() = execute("DELETE FROM deadlines")

    override suspend fun clearSubjects() = execute("DELETE FROM subjects")

    /**
     * Inserts the whole list through the replace adapter in one transaction; since non-zero ids
     * are kept, the subjectId and deadlineId values from the same backup still point at the
     * restored rows.
     */
    override suspend fun putSubjects(s: List<Subject>) = performSuspending(__db, false, true) { connection ->
        __putSubject.insert(connection, s)
    }

    override suspend fun putDeadlines(d: List<Deadline>) = performSuspending(__db, false, true) { connection ->
        __putDeadline.insert(connection, d)
    }

    override suspend fun putOccurrences(o: List<Occurrence>) = performSuspending(__db, false, true) { connection ->
        __putOccurrence.insert(connection, o)
    }

    override suspend fun allSubjects(): List<Subject> = performSuspending(__db, true, false) { connection ->
        connection.prepare("SELECT * FROM subjects").use { readSubjects(it) }
    }

    override suspend fun allOccurrences(): List<Occurrence> = performSuspending(__db, true, false) { connection ->
        connection.prepare("SELECT * FROM occurrences").use { readOccurrences(it) }
    }

    /**
     * super<EntroDao> runs the interface's default body; wrapping it in one transaction means an
     * exception in any of its steps rolls back the writes made before it.
     */
    override suspend fun replaceAll(subjects: List<Subject>, deadlines: List<Deadline>, occurrences: List<Occurrence>) =
        performInTransactionSuspending(__db) {
            super<EntroDao>.replaceAll(subjects, deadlines, occurrences)
        }

    /** Runs one write statement, binding [args] in order. */
    private suspend fun execute(sql: String, vararg args: Long) = performSuspending(__db, false, true) { connection ->
        connection.prepare(sql).use { stmt ->
            args.forEachIndexed { i, v -> stmt.bindLong(i + 1, v) }
            // step() runs the statement once; for UPDATE and DELETE it returns false, and that
            // result is not used.
            stmt.step()
        }
        Unit
    }

    /**
     * Column indices are looked up by name once before the loop, so the SELECT * column order does
     * not matter, and getColumnIndexOrThrow fails at once if a column is absent. A stored kind
     * that is not a SubjectKind constant makes valueOf throw.
     */
    private fun readSubjects(stmt: SQLiteStatement): List<Subject> {
        val _cId = getColumnIndexOrThrow(stmt, "id")
        val _cKind = getColumnIndexOrThrow(stmt, "kind")
        val _cName = getColumnIndexOrThrow(stmt, "name")
        val _cVehicleCategory = getColumnIndexOrThrow(stmt, "vehicleCategory")
        val _cRegistration = getColumnIndexOrThrow(stmt, "registration")
        val _cBirthDate = getColumnIndexOrThrow(stmt, "birthDate")
        val _cCreatedAt = getColumnIndexOrThrow(stmt, "createdAt")
        val _result = mutableListOf<Subject>()
        // Each step moves to the next row until it returns false, so a query with no rows gives an
        // empty list.
        while (stmt.step()) {
            _result.add(
                Subject(
                    id = stmt.getLong(_cId),
                    kind = SubjectKind.valueOf(stmt.getText(_cKind)),
                    name = stmt.getText(_cName),
                    vehicleCategory = stmt.textOrNull(_cVehicleCategory),
                    registration = stmt.textOrNull(_cRegistration),
                    birthDate = Converters.toDate(stmt.longOrNull(_cBirthDate)),
                    createdAt = stmt.getLong(_cCreatedAt),
                ),
            )
        }
        return _result
    }

    /**
     * Dates come back as epoch days through Converters, and the !! on dueDate and anchorDate holds
     * because toDate only returns null for a null input. recurEvery and graceDays are narrowed
     * from Long to Int, and archived is true for any non-zero value.
     */
    private fun readDeadlines(stmt: SQLiteStatement): List<Deadline> {
        val _cId = getColumnIndexOrThrow(stmt, "id")
        val _cSubjectId = getColumnIndexOrThrow(stmt, "subjectId")
        val _cTemplate = getColumnIndexOrThrow(stmt, "template")
        val _cCategory = getColumnIndexOrThrow(stmt, "category")
        val _cTitle = getColumnIndexOrThrow(stmt, "title")
        val _cDueDate = getColumnIndexOrThrow(stmt, "dueDate")
        val _cDueTime = getColumnIndexOrThrow(stmt, "dueTime")
        val _cRecurUnit = getColumnIndexOrThrow(stmt, "recurUnit")
        val _cRecurEvery = getColumnIndexOrThrow(stmt, "recurEvery")
        val _cAnchorDate = getColumnIndexOrThrow(stmt, "anchorDate")
        val _cGraceDays = getColumnIndexOrThrow(stmt, "graceDays")
        val _cAmountCents = getColumnIndexOrThrow(stmt, "amountCents")
        val _cNotes = getColumnIndexOrThrow(stmt, "notes")
        val _cParams = getColumnIndexOrThrow(stmt, "params")
        val _cLeadDays = getColumnIndexOrThrow(stmt, "leadDays")
        val _cArchived = getColumnIndexOrThrow(stmt, "archived")
        val _cCreatedAt = getColumnIndexOrThrow(stmt, "createdAt")
        val _cUpdatedAt = getColumnIndexOrThrow(stmt, "updatedAt")
        val _result = mutableListOf<Deadline>()
        while (stmt.step()) {
            _result.add(
                Deadline(
                    id = stmt.getLong(_cId),
                    subjectId = stmt.longOrNull(_cSubjectId),
                    template = stmt.getText(_cTemplate),
                    category = Category.valueOf(stmt.getText(_cCategory)),
                    title = stmt.getText(_cTitle),
                    dueDate = Converters.toDate(stmt.getLong(_cDueDate))!!,
                    dueTime = Converters.toTime(stmt.longOrNull(_cDueTime)),
                    recurUnit = stmt.textOrNull(_cRecurUnit)?.let(RecurrenceUnit::valueOf),
                    recurEvery = stmt.getLong(_cRecurEvery).toInt(),
                    anchorDate = Converters.toDate(stmt.getLong(_cAnchorDate))!!,
                    graceDays = stmt.getLong(_cGraceDays).toInt(),
                    amountCents = stmt.longOrNull(_cAmountCents),
                    notes = stmt.getText(_cNotes),
                    paramsJson = stmt.getText(_cParams),
                    leadDays = stmt.getText(_cLeadDays),
                    archived = stmt.getLong(_cArchived) != 0L,
                    createdAt = stmt.getLong(_cCreatedAt),
                    updatedAt = stmt.getLong(_cUpdatedAt),
                ),
            )
        }
        return _result
    }

    private fun readOccurrences(stmt: SQLiteStatement): List<Occurrence> {
        val _cId = getColumnIndexOrThrow(stmt, "id")
        val _cDeadlineId = getColumnIndexOrThrow(stmt, "deadlineId")
        val _cDueDate = getColumnIndexOrThrow(stmt, "dueDate")
        val _cCompletedAt = getColumnIndexOrThrow(stmt, "completedAt")
        val _result = mutableListOf<Occurrence>()
        while (stmt.step()) {
            _result.add(
                Occurrence(
                    id = stmt.getLong(_cId),
                    deadlineId = stmt.getLong(_cDeadlineId),
                    dueDate = Converters.toDate(stmt.getLong(_cDueDate))!!,
                    completedAt = stmt.getLong(_cCompletedAt),
                ),
            )
        }
        return _result
    }

    public companion object {
        /**
         * nullif(?, 0) turns a bound id of 0 into NULL so SQLite assigns the next rowid, while any
         * other id, say 42 from a backup, is written as given.
         */
        private const val SUBJECT_COLUMNS =
            "(`id`,`kind`,`name`,`vehicleCategory`,`registration`,`birthDate`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"
        private const val DEADLINE_COLUMNS =
            "(`id`,`subjectId`,`template`,`category`,`title`,`dueDate`,`dueTime`,`recurUnit`,`recurEvery`,`anchorDate`,`graceDays`,`amountCents`,`notes`,`params`,`leadDays`,`archived`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        private const val OCCURRENCE_COLUMNS =
            "(`id`,`deadlineId`,`dueDate`,`completedAt`) VALUES (nullif(?, 0),?,?,?)"

        /**
         * [Converters] is not a provided converter, so the builder need not supply any instance.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()

        /**
         * Positions 1 to 7 follow SUBJECT_COLUMNS; the update adapter relies on the same order and
         * adds the id at position 8.
         */
        private fun bindSubject(stmt: SQLiteStatement, s: Subject) {
            stmt.bindLong(1, s.id)
            stmt.bindText(2, s.kind.name)
            stmt.bindText(3, s.name)
            stmt.bindTextOrNull(4, s.vehicleCategory)
            stmt.bindTextOrNull(5, s.registration)
            stmt.bindLongOrNull(6, Converters.fromDate(s.birthDate))
            stmt.bindLong(7, s.createdAt)
        }

        /**
         * Positions 1 to 18 follow DEADLINE_COLUMNS. Enums are written by name and read back with
         * valueOf, so renaming a constant stops rows stored under the old name from reading.
         */
        private fun bindDeadline(stmt: SQLiteStatement, d: Deadline) {
            stmt.bindLong(1, d.id)
            stmt.bindLongOrNull(2, d.subjectId)
            stmt.bindText(3, d.template)
            stmt.bindText(4, d.category.name)
            stmt.bindText(5, d.title)
            // fromDate returns null only for a null date, and dueDate is non-null, so the !!
            // cannot fail; the same holds for anchorDate.
            stmt.bindLong(6, Converters.fromDate(d.dueDate)!!)
            // Time of day as seconds since midnight, e.g. 09:30 is 34200; no time binds NULL.
            stmt.bindLongOrNull(7, Converters.fromTime(d.dueTime))
            stmt.bindTextOrNull(8, d.recurUnit?.name)
            stmt.bindLong(9, d.recurEvery.toLong())
            stmt.bindLong(10, Converters.fromDate(d.anchorDate)!!)
            stmt.bindLong(11, d.graceDays.toLong())
            stmt.bindLongOrNull(12, d.amountCents)
            stmt.bindText(13, d.notes)
            stmt.bindText(14, d.paramsJson)
            stmt.bindText(15, d.leadDays)
            stmt.bindLong(16, if (d.archived) 1L else 0L)
            stmt.bindLong(17, d.createdAt)
            stmt.bindLong(18, d.updatedAt)
        }

        private fun bindOccurrence(stmt: SQLiteStatement, o: Occurrence) {
            stmt.bindLong(1, o.id)
            stmt.bindLong(2, o.deadlineId)
            stmt.bindLong(3, Converters.fromDate(o.dueDate)!!)
            stmt.bindLong(4, o.completedAt)
        }

        /**
         * Wraps a SQL string and a binder in Room's EntityInsertAdapter so the three entities
         * share one adapter shape; the binder runs for each entity inserted.
         */
        private fun <T> insertAdapter(sql: String, binder: (SQLiteStatement, T) -> Unit) = object : EntityInsertAdapter<T>() {
            override fun createQuery(): String = sql
            override fun bind(statement: SQLiteStatement, entity: T) = binder(statement, entity)
        }

        private fun <T> deleteOrUpdateAdapter(sql: String, binder: (SQLiteStatement, T) -> Unit) = object : EntityDeleteOrUpdateAdapter<T>() {
            override fun createQuery(): String = sql
            override fun bind(statement: SQLiteStatement, entity: T) = binder(statement, entity)
        }

        /**
         * The nullable bind helpers write SQL NULL for a null value instead of a default.
         */
        private fun SQLiteStatement.bindTextOrNull(index: Int, v: String?) = if (v == null) bindNull(index) else bindText(index, v)

        private fun SQLiteStatement.bindLongOrNull(index: Int, v: Long?) = if (v == null) bindNull(index) else bindLong(index, v)

        /**
         * isNull is checked first, so a NULL column reads as Kotlin null rather than as a
         * converted value.
         */
        private fun SQLiteStatement.textOrNull(index: Int): String? = if (isNull(index)) null else getText(index)

        private fun SQLiteStatement.longOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)
    }
}
