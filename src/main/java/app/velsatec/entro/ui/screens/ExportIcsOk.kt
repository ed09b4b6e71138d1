/*
 * Builds an iCalendar text of the active deadlines and writes it to the given document, turning
 * any failure into false instead of a thrown exception.
 */
package app.velsatec.entro.ui.screens

import android.content.Context
import android.net.Uri
import app.velsatec.entro.EntroApp
import app.velsatec.entro.data.backup.Ics
import java.time.LocalDateTime
import java.time.ZoneOffset

internal suspend fun exportIcsOk(
    app: EntroApp,
    ctx: Context,
    uri: Uri,
): Boolean = runCatching {
    // Keying subjects by id makes each deadline's subject name a map lookup.
    val subjects = app.repository.allSubjects().associateBy { it.id }
    val deadlines = app.repository.activeDeadlines()
    val ics = Ics.export(
        deadlines,
        { d ->
            listOfNotNull(d.title, d.subjectId?.let { subjects[it]?.name }).joinToString(" · ")
        },
        { it.notes },
        LocalDateTime.now(ZoneOffset.UTC),
    )
    // "wt" truncates old content; a null stream throws inside runCatching.
    ctx.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(ics.toByteArray()) }
}.isSuccess
