/*
 * Exercises the app's repository: a save and load of every Deadline field, mark-done rolling per
 * template, undo, and delete with restore. The helper builds a minimal deadline whose title is its
 * template name and whose params are encoded with Deadline.encodeParams. Each case checks both
 * what a call returns and what getDeadline and history read back afterwards.
 */
package app.velsatec.entro.data

import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import app.velsatec.entro.templates.Params
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val repo = ApplicationProvider.getApplicationContext<EntroApp>().repository

    /**
     * Category is fixed to OTHER; the template name and params are what decide how markDone rolls
     * the date.
     */
    private fun deadline(template: String, due: LocalDate, params: Map<String, String> = emptyMap()) = Deadline(
        template = template, category = Category.OTHER, title = template, dueDate = due,
        paramsJson = Deadline.encodeParams(params),
    )

    @Test fun savedDeadlineComesBackWithEveryFieldAndTheListEmitsAgain() = runBlocking<Unit> {
        // produceIn turns the flow into a channel in this runBlocking scope, so each receive takes
        // the next emission; the first one is the empty list from before any save.
        val list = repo.deadlines.produceIn(this)
        assertEquals(emptyList<Deadline>(), list.receive())
        // Every optional field gets a non-default value, so a column dropped on save or load would
        // break the equality below.
        val d = Deadline(
            subjectId = 4, template = "subscription", category = Category.SUBSCRIPTIONS, title = "Gym",
            dueDate = LocalDate.of(2027, 3, 15), dueTime = LocalTime.of(18, 30), recurUnit = RecurrenceUnit.WEEKS,
            recurEvery = 2, anchorDate = LocalDate.of(2027, 1, 4), graceDays = 5, amountCents = 4990, notes = "card",
            paramsJson = Deadline.encodeParams(mapOf("k" to "v")), leadDays = Deadline.encodeLeads(listOf(7, 0)),
        )
        val id = repo.save(d)
        val back = repo.getDeadline(id)!!
        // The repository assigns the id and both timestamps, so they are copied from the loaded
        // row before comparing.
        assertEquals(d.copy(id = id, createdAt = back.createdAt, updatedAt = back.updatedAt), back)
        // paramMap and leads decode paramsJson and leadDays; the leads come back in stored order,
        // 7 then 0.
        assertEquals(mapOf("k" to "v") to listOf(7, 0), back.paramMap to back.leads)
        // withTimeout makes a missing re-emission fail instead of hanging.
        assertEquals(listOf(back), withTimeout(5_000) { list.receive() })
        // Cancelling is needed because runBlocking waits for all of its children, and the producer
        // would otherwise keep collecting forever.
        list.cancel()
    }

    @Test fun markDoneRollsByTheTemplateRulesAndUndoRestores() = runBlocking {
        // One completion date serves all four templates, so only the template rules differ between
        // cases.
        val done = LocalDate.of(2026, 6, 10)
        // Bollo expiring January 2026: the next one expires January 2027, paid by Feb 28 2027, a
        // Sunday, so Monday March 1.
        val bollo = repo.save(deadline("bollo", LocalDate.of(2026, 3, 2), mapOf(Params.EXPIRY_MONTH to "2026-01")))
        assertEquals(LocalDate.of(2027, 3, 1), repo.markDone(bollo, done)!!.nextDue)
        // markDone also moves the stored expiry month forward one year, from 2026-01 to 2027-01.
        assertEquals("2027-01", repo.getDeadline(bollo)!!.paramMap[Params.EXPIRY_MONTH])
        // Revisione of a car: two years after the month it was done, at the month's end.
        val revisione = repo.save(deadline("revisione", LocalDate.of(2026, 6, 30), mapOf(Params.VEHICLE to "CAR")))
        // Done 2026-06-10, so the month is June 2026; two years on gives June 2028, and its last
        // day is the 30th.
        assertEquals(LocalDate.of(2028, 6, 30), repo.markDone(revisione, done)!!.nextDue)
        // LAST stores the month the revisione was done.
        assertEquals("2026-06", repo.getDeadline(revisione)!!.paramMap[Params.LAST])
        // Identity card: ten years on, then to the next birthday, as the date to confirm.
        val card = repo.save(deadline("carta_identita", LocalDate.of(2026, 6, 1), mapOf(Params.BIRTH to "1990-09-20")))
        // 2026-06-10 plus ten years is 2036-06-10; the next birthday on September 20 falls after
        // it, giving 2036-09-20.
        assertEquals(LocalDate.of(2036, 9, 20), repo.markDone(card, done)!!.nextDue)
        // Passing newDue overrides the computed date, and the repository stores it as anchorDate.
        repo.markDone(card, done, newDue = LocalDate.of(2036, 12, 1))
        assertEquals(LocalDate.of(2036, 12, 1), repo.getDeadline(card)!!.anchorDate)
        // A one-off warranty ends; undo brings it back as it was, without the history row.
        val warranty = repo.save(deadline("warranty", LocalDate.of(2026, 6, 1)))
        val before = repo.getDeadline(warranty)!!
        val result = repo.markDone(warranty, done)!!
        // A null nextDue means no next occurrence: the deadline is archived and its old due date
        // goes into history.
        assertNull(result.nextDue)
        assertTrue(repo.getDeadline(warranty)!!.archived)
        assertEquals(listOf(LocalDate.of(2026, 6, 1)), repo.history(warranty).first().map { it.dueDate })
        repo.undoDone(result)
        // updatedAt changes with undo, so it is taken from before and every other field must
        // match.
        assertEquals(before, repo.getDeadline(warranty)!!.copy(updatedAt = before.updatedAt))
        assertEquals(emptyList<Any>(), repo.history(warranty).first())
    }

    @Test fun deleteAndRestoreBringBackTheHistory() = runBlocking {
        // A yearly recurrence makes markDone roll the deadline forward and write a history row
        // instead of archiving it.
        val id = repo.save(deadline("checkup", LocalDate.of(2026, 2, 1)).copy(recurUnit = RecurrenceUnit.YEARS))
        repo.markDone(id, LocalDate.of(2026, 2, 1))
        val d = repo.getDeadline(id)!!
        val history = repo.history(id).first()
        // delete returns what restore needs; the deadline and its history both disappear.
        val deleted = repo.delete(id)!!
        assertNull(repo.getDeadline(id))
        assertEquals(emptyList<Any>(), repo.history(id).first())
        repo.restore(deleted)
        // restore brings back the same id and the rolled-forward state together with the history
        // rows.
        assertEquals(d, repo.getDeadline(id))
        assertEquals(history, repo.history(id).first())
    }
}
