/*
 * Checks the backup path: the repository's export is encoded by BackupCodec and sealed by Crypto
 * with a password, then decrypted, decoded and imported in both import modes. Encoding comes
 * before encryption on the way out, and decryption before decoding on the way in. Further cases
 * check that a wrong password, input that is not a backup, and newer format versions are each
 * refused with their own exception. The last case checks the ICS export of one recurring deadline
 * with its alarms.
 */
package app.velsatec.entro.data.backup

import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.data.Repository.ImportMode
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.data.db.SubjectKind
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val repo = ApplicationProvider.getApplicationContext<EntroApp>().repository

    /**
     * A quarterly subscription with reminder leads of 7 and 0 days, shared by the backup test and
     * the ICS test.
     */
    private val gym = Deadline(
        template = "subscription", category = Category.SUBSCRIPTIONS, title = "Gym", dueDate = LocalDate.of(2027, 3, 15),
        recurUnit = RecurrenceUnit.MONTHS, recurEvery = 3, leadDays = Deadline.encodeLeads(listOf(7, 0)),
    )

    @Test fun encryptedExportImportsByMergeAndByReplace() = runBlocking {
        val car = repo.saveSubject(Subject(kind = SubjectKind.VEHICLE, name = "Car"))
        val id = repo.save(gym.copy(subjectId = car))
        // The completion writes a history row, so the export carries history as well as deadlines.
        repo.markDone(id, LocalDate.of(2027, 3, 1))
        // Taken before any import, so that REPLACE can be compared against it.
        val original = repo.allDeadlines.first()
        val file = Crypto.encrypt(BackupCodec.encode(repo.exportFile()), "long password".toCharArray())

        val backup = BackupCodec.decode(Crypto.decrypt(file, "long password".toCharArray()))
        // MERGE adds copies next to the existing rows: the subject is duplicated, the copied
        // deadline points to the new subject, and its history holds the 2027-03-15 due date.
        repo.import(backup, ImportMode.MERGE)
        val subjects = repo.allSubjects()
        val copy = repo.allDeadlines.first().single { it.id != id }
        assertEquals(2, subjects.size)
        assertEquals(subjects.single { it.id != car }.id, copy.subjectId)
        assertEquals(listOf(LocalDate.of(2027, 3, 15)), repo.history(copy.id).first().map { it.dueDate })

        // REPLACE drops what is there, including the merged copies, and restores the exported rows
        // with their original ids.
        repo.import(backup, ImportMode.REPLACE)
        assertEquals(original, repo.allDeadlines.first())
        assertEquals(listOf(car), repo.allSubjects().map { it.id })
        assertEquals(1, repo.history(id).first().size)
    }

    @Test fun wrongPasswordForeignFileAndNewerVersionAreRefused() {
        val plain = BackupCodec.encode(ExportFile(exportedAt = "2026-01-01T00:00"))
        val file = Crypto.encrypt(plain, "long password".toCharArray(), iterations = 1000)
        assertThrows(Crypto.WrongPassword::class.java) { Crypto.decrypt(file, "other password".toCharArray()) }
        // Well-formed JSON that lacks the backup structure is refused by decode itself.
        assertThrows(Crypto.NotABackup::class.java) { BackupCodec.decode("{\"hello\": 1}".toByteArray()) }
        // Bytes that were never encrypted are refused by decrypt as not a backup, rather than as a
        // wrong password.
        assertThrows(Crypto.NotABackup::class.java) { Crypto.decrypt(plain, "long password".toCharArray()) }
        // This works only while encode writes the field exactly as "version": 1, with that
        // spacing.
        val newer = String(plain).replace("\"version\": 1", "\"version\": 2").toByteArray()
        assertThrows(Crypto.UnsupportedVersion::class.java) { BackupCodec.decode(newer) }
        // Changing the header byte at index 5 makes decrypt report an unsupported version, not a
        // wrong password, so the version check comes before decryption.
        file[5] = 2
        assertThrows(Crypto.UnsupportedVersion::class.java) { Crypto.decrypt(file, "long password".toCharArray()) }
    }

    @Test fun icsHasTheEventItsRepeatAndItsAlarms() {
        // The lambdas supply the summary and the description, and the fixed timestamp keeps the
        // output stable. -P6DT15H is 7 days before the all-day start plus 9 hours, and PT9H is the
        // same 9:00 on the due day for the 0-day lead; DTEND is the following day.
        val ics = Ics.export(listOf(gym), { it.title }, { it.notes }, LocalDateTime.of(2026, 1, 1, 12, 0))
        // Each expected line must end in CRLF, as iCalendar requires, and the assertion message
        // names the line that is missing.
        for (line in listOf(
            "BEGIN:VEVENT", "DTSTART;VALUE=DATE:20270315", "DTEND;VALUE=DATE:20270316", "SUMMARY:Gym",
            "RRULE:FREQ=MONTHLY;INTERVAL=3", "TRIGGER:-P6DT15H", "TRIGGER:PT9H", "END:VEVENT",
        )) assertTrue(line, "$line\r\n" in ics)
    }
}
