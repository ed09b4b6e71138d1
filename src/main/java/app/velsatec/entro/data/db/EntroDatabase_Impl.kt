/*
 * Implements EntroDatabase by giving Room the table definitions and the runtime wiring it needs.
 * Room calls the delegate from createOpenDelegate when the file opens: it creates the tables in a
 * new file, checks on each open that the existing tables match the expected columns and indices,
 * and then starts change tracking. createInvalidationTracker names the three tables whose writes
 * wake the DAO's Flow queries. dao() returns one lazily built EntroDao_Impl, and the remaining
 * overrides report no auto-migrations plus the converters the DAO needs.
 */
package app.velsatec.entro.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class EntroDatabase_Impl : EntroDatabase() {
    /**
     * Built on the first dao() call and reused afterward; Kotlin's default lazy is synchronized,
     * so concurrent first calls still get one instance.
     */
    private val _entroDao: Lazy<EntroDao> = lazy {
        EntroDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate =
            object : RoomOpenDelegate(1, "469825068d31f6f2141740f704f0e6ac", "0d1c1b4d3aabe7e67f82cba76c114c46") {
                public override fun createAllTables(connection: SQLiteConnection) {
                    // Column types and NOT NULL flags here must agree with the Subject entity and
                    // with the checks in onValidateSchema, or the next open fails validation.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `subjects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `vehicleCategory` TEXT, `registration` TEXT, `birthDate` INTEGER, `createdAt` INTEGER NOT NULL)")
                    // Kotlin nullable fields such as subjectId, dueTime, recurUnit and amountCents
                    // are the only columns without NOT NULL; date and flag values are stored as
                    // INTEGER and TEXT through the registered converters.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `deadlines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subjectId` INTEGER, `template` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `dueDate` INTEGER NOT NULL, `dueTime` INTEGER, `recurUnit` TEXT, `recurEvery` INTEGER NOT NULL, `anchorDate` INTEGER NOT NULL, `graceDays` INTEGER NOT NULL, `amountCents` INTEGER, `notes` TEXT NOT NULL, `params` TEXT NOT NULL, `leadDays` TEXT NOT NULL, `archived` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
                    // These two indices serve the subjectId filter in detachSubject and the ORDER
                    // BY dueDate in the deadline queries.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_deadlines_subjectId` ON `deadlines` (`subjectId`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_deadlines_dueDate` ON `deadlines` (`dueDate`)")
                    // deadlineId has no foreign key, so deleting a deadline leaves its occurrences
                    // unless deleteHistory is called.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `occurrences` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deadlineId` INTEGER NOT NULL, `dueDate` INTEGER NOT NULL, `completedAt` INTEGER NOT NULL)")
                    // Serves the per-deadline lookups in history and deleteHistory.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_occurrences_deadlineId` ON `occurrences` (`deadlineId`)")
                    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    // Always targets the same fixed id, so INSERT OR REPLACE overwrites the single
                    // identity row instead of adding more.
                    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '469825068d31f6f2141740f704f0e6ac')")
                }

                // Drops only the app tables, and their indices go with them; room_master_table is
                // left for Room to rewrite.
                public override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `subjects`")
                    connection.execSQL("DROP TABLE IF EXISTS `deadlines`")
                    connection.execSQL("DROP TABLE IF EXISTS `occurrences`")
                }

                // No seed rows are inserted when a new file is created.
                public override fun onCreate(connection: SQLiteConnection) {
                }

                public override fun onOpen(connection: SQLiteConnection) {
                    // Must run on each open, or writes would not notify the Flow queries.
                    internalInitInvalidationTracker(connection)
                }

                public override fun onPreMigrate(connection: SQLiteConnection) {
                    // Runs before any migration; this schema has no FTS tables, so it finds
                    // nothing to remove.
                    dropFtsSyncTriggers(connection)
                }

                public override fun onPostMigrate(connection: SQLiteConnection) {
                }

                // Checks subjects, then deadlines, then occurrences, and returns at the first
                // table whose stored layout differs; the message holds both dumps, and a false
                // result makes the open fail.
                public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    val _columnsSubjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    // Arguments are name, type affinity, not-null flag, primary key position (1
                    // for id, 0 for every other column) and default value (none).
                    _columnsSubjects.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSubjects.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSubjects.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSubjects.put("vehicleCategory", TableInfo.Column("vehicleCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSubjects.put("registration", TableInfo.Column("registration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSubjects.put("birthDate", TableInfo.Column("birthDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsSubjects.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysSubjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesSubjects: MutableSet<TableInfo.Index> = mutableSetOf()
                    val _infoSubjects: TableInfo = TableInfo("subjects", _columnsSubjects, _foreignKeysSubjects, _indicesSubjects)
                    // read inspects the table as it actually exists in the file.
                    val _existingSubjects: TableInfo = read(connection, "subjects")
                    // Equality covers columns, foreign keys and indices, so changing only a
                    // column's nullability is enough to fail.
                    if (!_infoSubjects.equals(_existingSubjects)) {
                        return RoomOpenDelegate.ValidationResult(false, "subjects(app.velsatec.entro.data.db.Subject).\n" + " Expected:\n" + _infoSubjects + "\n" + " Found:\n" + _existingSubjects)
                    }
                    val _columnsDeadlines: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    _columnsDeadlines.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("subjectId", TableInfo.Column("subjectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("template", TableInfo.Column("template", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("dueDate", TableInfo.Column("dueDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("dueTime", TableInfo.Column("dueTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("recurUnit", TableInfo.Column("recurUnit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("recurEvery", TableInfo.Column("recurEvery", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("anchorDate", TableInfo.Column("anchorDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("graceDays", TableInfo.Column("graceDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("amountCents", TableInfo.Column("amountCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("params", TableInfo.Column("params", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("leadDays", TableInfo.Column("leadDays", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDeadlines.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysDeadlines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesDeadlines: MutableSet<TableInfo.Index> = mutableSetOf()
                    // Each index must match the CREATE INDEX above in name, non-unique flag,
                    // column and ASC order.
                    _indicesDeadlines.add(TableInfo.Index("index_deadlines_subjectId", false, listOf("subjectId"), listOf("ASC")))
                    _indicesDeadlines.add(TableInfo.Index("index_deadlines_dueDate", false, listOf("dueDate"), listOf("ASC")))
                    val _infoDeadlines: TableInfo = TableInfo("deadlines", _columnsDeadlines, _foreignKeysDeadlines, _indicesDeadlines)
                    val _existingDeadlines: TableInfo = read(connection, "deadlines")
                    if (!_infoDeadlines.equals(_existingDeadlines)) {
                        return RoomOpenDelegate.ValidationResult(false, "deadlines(app.velsatec.entro.data.db.Deadline).\n" + " Expected:\n" + _infoDeadlines + "\n" + " Found:\n" + _existingDeadlines)
                    }
                    val _columnsOccurrences: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    _columnsOccurrences.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsOccurrences.put("deadlineId", TableInfo.Column("deadlineId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsOccurrences.put("dueDate", TableInfo.Column("dueDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsOccurrences.put("completedAt", TableInfo.Column("completedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysOccurrences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesOccurrences: MutableSet<TableInfo.Index> = mutableSetOf()
                    _indicesOccurrences.add(TableInfo.Index("index_occurrences_deadlineId", false, listOf("deadlineId"), listOf("ASC")))
                    val _infoOccurrences: TableInfo = TableInfo("occurrences", _columnsOccurrences, _foreignKeysOccurrences, _indicesOccurrences)
                    val _existingOccurrences: TableInfo = read(connection, "occurrences")
                    if (!_infoOccurrences.equals(_existingOccurrences)) {
                        return RoomOpenDelegate.ValidationResult(false, "occurrences(app.velsatec.entro.data.db.Occurrence).\n" + " Expected:\n" + _infoOccurrences + "\n" + " Found:\n" + _existingOccurrences)
                    }
                    // Reached only when all three tables match.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // No views or FTS shadow tables exist, so both maps stay empty and only these three table
        // names are tracked.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "subjects", "deadlines", "occurrences")
    }

    public override fun clearAllTables() {
        // The false argument means no foreign keys need handling; rows are deleted from the three
        // tables while the schema stays.
        super.performClear(false, "subjects", "deadlines", "occurrences")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Lets Room check that every converter EntroDao_Impl reports as required was supplied to
        // the builder.
        _typeConvertersMap.put(EntroDao::class, EntroDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Empty because the schema has never auto-migrated.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * No automatic migrations exist for version 1, so the list is empty.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Returns the same instance on every call.
     */
    public override fun dao(): EntroDao = _entroDao.value
}
