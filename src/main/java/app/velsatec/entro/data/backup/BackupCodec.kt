/*
 * Converts app rows to and from a JSON backup. Dates and enums become ISO strings and constant
 * names on export. On import, bad optional values fall back to defaults. toFile then encode
 * produce the bytes. decode checks them, then subjects, deadlines and history rebuild rows.
 * remapForMerge shifts IDs for a keep-both import.
 */
package app.velsatec.entro.data.backup

import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Occurrence
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.data.db.SubjectKind
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.Json

/** Plaintext data <-> DTO projection, and final validation of a just-decoded backup. */
object BackupCodec {
    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode, and encodeDefaults writes
     * every field even when it holds its default.
     */
    val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The caller supplies exportedAt, which is stored as given.
     */
    fun toFile(
        subjects: List<Subject>,
        deadlines: List<Deadline>,
        history: List<Occurrence>,
        exportedAt: String,
    ) = ExportFile(
        exportedAt = exportedAt,
        subjects = subjects.map {
            SubjectDto(it.id, it.kind.name, it.name, it.vehicleCategory, it.registration, it.birthDate?.toString(), it.createdAt)
        },
        deadlines = deadlines.map {
            // Arguments are positional, so their order must match the DTO constructor exactly.
            DeadlineDto(
                it.id, it.subjectId, it.template, it.category.name, it.title, it.dueDate.toString(), it.dueTime?.toString(),
                it.recurUnit?.name, it.recurEvery, it.anchorDate.toString(), it.graceDays, it.amountCents, it.notes,
                it.paramMap, it.leads, it.archived, it.createdAt, it.updatedAt,
            )
        },
        history = history.map { OccurrenceDto(it.id, it.deadlineId, it.dueDate.toString(), it.completedAt) },
    )

    /**
     * toByteArray() uses UTF-8, the same charset decode reads with.
     */
    fun encode(f: ExportFile): ByteArray = json.encodeToString(ExportFile.serializer(), f).toByteArray()

    fun decode(bytes: ByteArray): ExportFile {
        val f = runCatching {
            // Any parse failure, including malformed JSON or missing required fields, is reported
            // as NotABackup.
            json.decodeFromString(ExportFile.serializer(), bytes.toString(Charsets.UTF_8))
        }.getOrElse { throw Crypto.NotABackup() }
        if (f.format != ExportFile.FORMAT) throw Crypto.NotABackup()
        // Files from older versions are accepted; only a newer version is refused.
        if (f.version > ExportFile.VERSION) throw Crypto.UnsupportedVersion(f.version)
        return f
    }

    fun subjects(f: ExportFile): List<Subject> = f.subjects.map {
        // An unknown kind becomes OTHER and an unparseable birth date becomes null, so one bad
        // field doesn't drop the subject.
        Subject(
            id = it.id,
            kind = runCatching { SubjectKind.valueOf(it.kind) }.getOrDefault(SubjectKind.OTHER),
            name = it.name,
            vehicleCategory = it.vehicleCategory,
            registration = it.registration,
            birthDate = it.birthDate?.let { d -> runCatching { LocalDate.parse(d) }.getOrNull() },
            createdAt = it.createdAt,
        )
    }

    fun deadlines(f: ExportFile): List<Deadline> = f.deadlines.map {
        // This parse is not wrapped, so one bad due date throws and fails the whole list.
        val due = LocalDate.parse(it.dueDate)
        // recurEvery is raised to at least 1 (0 becomes 1). A missing or unparseable anchor date
        // falls back to the due date.
        Deadline(
            id = it.id,
            subjectId = it.subjectId,
            template = it.template,
            category = runCatching { Category.valueOf(it.category) }.getOrDefault(Category.OTHER),
            title = it.title,
            dueDate = due,
            dueTime = it.dueTime?.let { t -> runCatching { LocalTime.parse(t) }.getOrNull() },
            recurUnit = it.recurUnit?.let { u -> runCatching { RecurrenceUnit.valueOf(u) }.getOrNull() },
            recurEvery = it.recurEvery.coerceAtLeast(1),
            anchorDate = it.anchorDate?.let { d -> runCatching { LocalDate.parse(d) }.getOrNull() } ?: due,
            graceDays = it.graceDays,
            amountCents = it.amountCents,
            notes = it.notes,
            Deadline.encodeParams(it.params),
            Deadline.encodeLeads(it.leadDays),
            archived = it.archived,
            createdAt = it.createdAt,
            updatedAt = it.updatedAt,
        )
    }

    /** Occurrence rows with unparseable dates are dropped rather than failing the whole restore. */
    fun history(f: ExportFile): List<Occurrence> = f.history.mapNotNull { h ->
        runCatching { Occurrence(h.id, h.deadlineId, LocalDate.parse(h.dueDate), h.completedAt) }.getOrNull()
    }

    /**
     * Keep-both: target IDs are remapped above the local maxima so imported rows never overwrite
     * local ones. Cross-references are remapped too; any reference that doesn't resolve to part of
     * this backup is dropped (null subject, removed occurrence) rather than left dangling.
     */
    fun remapForMerge(
        f: ExportFile, maxSubjectId: Long, maxDeadlineId: Long, maxOccurrenceId: Long,
    ): Triple<List<Subject>, List<Deadline>, List<Occurrence>> {
        // Each ID is shifted by the local maximum: with maxSubjectId 10, backup subject 3 becomes
        // 13.
        val subAt = subjects(f).map { it.copy(id = it.id + maxSubjectId) }
        val subIds = subAt.map { it.id }.toSet()
        val dlAt = deadlines(f).map {
            // A subject ID of 3 becomes 13 and is kept only if subject 13 is among the imported
            // subjects; otherwise it becomes null.
            it.copy(id = it.id + maxDeadlineId, subjectId = it.subjectId?.plus(maxSubjectId)?.takeIf { sid -> sid in subIds })
        }
        val dlIds = dlAt.map { it.id }.toSet()
        // Occurrences are shifted the same way, and those whose shifted deadline is not among the
        // imported deadlines are filtered out.
        val occAt = history(f).map { it.copy(id = it.id + maxOccurrenceId, deadlineId = it.deadlineId + maxDeadlineId) }
            .filter { it.deadlineId in dlIds }
        return Triple(subAt, dlAt, occAt)
    }
}
