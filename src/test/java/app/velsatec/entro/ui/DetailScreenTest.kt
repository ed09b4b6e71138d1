/*
 * Drives the detail screen of saved deadlines through MainActivity under Robolectric. It checks
 * that Done moves a bollo's date on and Undo puts it back, that Done on a printed-date template
 * opens a dialog with a suggested date, that a delete can be undone, and that Add to calendar
 * sends an insert intent or reports that no app takes it. Each UI test saves its deadline straight
 * through the repository, launches the activity, taps by visible text, then reads the repository
 * to confirm what the screen wrote. rollingRules calls Rolling.next directly, with no UI.
 */
package app.velsatec.entro.ui

import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.rules.Bollo
import app.velsatec.entro.rules.Documents
import app.velsatec.entro.rules.Recurrence
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import app.velsatec.entro.templates.Params
import app.velsatec.entro.templates.Roll
import app.velsatec.entro.templates.Rolling
import app.velsatec.entro.templates.Template
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test here runs on a screen 1000dp tall, as set by the h1000dp qualifier.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DetailScreenTest {
    // A test dispatcher, so coroutines resume on the main thread, not on Room's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()
    private val repo = app.repository

    /**
     * Sets onboardingDone before every test, so each launch of MainActivity starts as an onboarded
     * user's would.
     */
    @Before fun onboarded() = app.settings.update { it.copy(onboardingDone = true) }

    /**
     * Saves a deadline of category OTHER with params encoded to JSON and returns what repo.save
     * returns; the tests use that value as the deadline's id.
     */
    private fun save(template: String, title: String, due: LocalDate, params: Map<String, String> = emptyMap()) =
        runBlocking { repo.save(Deadline(template = template, category = Category.OTHER, title = title, dueDate = due, paramsJson = Deadline.encodeParams(params))) }

    /**
     * Formats a date the way the screen does, so a matcher can find it by its exact text.
     */
    private fun date(d: LocalDate) = Format.longDate(d, app.resources)

    /**
     * The bollo is due on this month's payment deadline. Done must show and confirm the payment
     * deadline of the same month next year, and Undo must bring back the old date and leave no
     * history entry.
     */
    @Test fun bolloDoneMovesTheDateOnAndUndoRestoresIt() {
        val expiry = YearMonth.now()
        val due = Bollo.paymentDeadline(expiry)
        val id = save("bollo", "Bollo Panda", due, mapOf(Params.EXPIRY_MONTH to expiry.toString()))
        val next = Bollo.paymentDeadline(expiry.plusYears(1))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapText("Bollo Panda")
            compose.tapText("Done")
            compose.awaitNode(hasText(date(next)))
            compose.awaitNode(hasText("Done. Next one: ${date(next)}"))
            compose.tapText("Undo")
            compose.awaitNode(hasText(date(due)))
            // Polls until this id's history is empty, since Undo's database writes need not be
            // finished when the old date shows.
            compose.waitUntil(5_000) { runBlocking { repo.history(id).first() }.isEmpty() }
            assertEquals(due, runBlocking { repo.getDeadline(id)!!.dueDate })
        }
    }

    /** Done on a printed date: the dialog suggests Rolling's date, a policy's next year, and Save rolls there. */
    @Test fun renewedDialogSuggestsTheNextTerm() {
        // Two deadlines share today's due date: an ID card with a birth date, and a policy whose
        // id is kept for the final check.
        val due = LocalDate.now()
        val birth = LocalDate.of(1990, 5, 10)
        val id = save("rc_auto", "Panda policy", due)
        save("carta_identita", "ID card", due, mapOf(Params.BIRTH to birth.toString()))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapText("ID card")
            compose.tapText("Done")
            // The ID card's Done dialog must suggest Documents.identityCardExpiry for that birth
            // date and due date; Cancel then leaves it unsaved.
            compose.awaitNode(hasText(date(Documents.identityCardExpiry(birth, due))))
            compose.tapText("Cancel")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.tapText("Panda policy")
            compose.tapText("Done")
            // The policy's suggestion is exactly one year after its due date. Save writes it, and
            // the stored date is polled because the write finishes outside the test's idling.
            compose.awaitNode(hasText(date(due.plusYears(1))))
            compose.tapText("Save")
            compose.waitUntil(5_000) { runBlocking { repo.getDeadline(id)!!.dueDate } == due.plusYears(1) }
        }
    }

    @Test fun deleteThenUndo() {
        val id = save("blank", "Gym card", LocalDate.now().plusDays(40))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapText("Gym card")
            compose.awaitNode(hasContentDescription("Delete")).performClick()
            compose.tapText("Delete")
            compose.awaitNode(hasText("“Gym card” deleted"))
            assertNull(runBlocking { repo.getDeadline(id) })
            compose.tapText("Undo")
            compose.awaitNode(hasContentDescription("Edit"))
            compose.awaitNode(hasText("Gym card"))
        }
    }

    /** The rolls of the templates that RepositoryTest does not roll, done on 2026-06-10. */
    @Test fun rollingRules() {
        // Every roll below uses 10 June 2026 as the completion date.
        val done = LocalDate.of(2026, 6, 10)
        // Wraps Rolling.next: when every is given it becomes a Recurrence of 2 of that unit, and
        // the anchor defaults to the due date.
        fun roll(t: Template, due: String, p: Map<String, String> = emptyMap(), every: RecurrenceUnit? = null, anchor: String = due) =
            Rolling.next(t, p, LocalDate.parse(due), LocalDate.parse(anchor), every?.let { Recurrence(it, 2) }, done)
        // Builds the expected Roll.Next from a date string and the params it should carry.
        fun next(due: String, vararg p: Pair<String, String>) = Roll.Next(LocalDate.parse(due), p.toMap())
        // Without a stored month the bollo expired the month before due; 31 March 2027 is a Wednesday.
        assertEquals(next("2027-03-31", Params.EXPIRY_MONTH to "2027-02"), roll(Template.BOLLO, "2026-03-31"))
        // The RC auto policy rolls exactly one year from its due date, 10 May 2026 to 10 May 2027.
        assertEquals(next("2027-05-10"), roll(Template.RC_AUTO, "2026-05-10"))
        // The caldaia with LIQUID_SOLID fuel rolls from the completion date, not the old due date:
        // 2026-06-10 to 2028-06-10. It keeps its fuel and records the completion date as
        // LAST_DATE.
        assertEquals(next("2028-06-10", Params.FUEL to "LIQUID_SOLID", Params.LAST_DATE to "2026-06-10"),
            roll(Template.CALDAIA, "2026-01-01", mapOf(Params.FUEL to "LIQUID_SOLID")))
        // The tagliando with MONTHS of 6 rolls six months from the completion date, 2026-06-10 to
        // 2026-12-10, keeping MONTHS and recording LAST_DATE.
        assertEquals(next("2026-12-10", Params.MONTHS to "6", Params.LAST_DATE to "2026-06-10"),
            roll(Template.TAGLIANDO, "2026-01-01", mapOf(Params.MONTHS to "6")))
        // The patente does not roll by itself: Rolling returns AskNewDate with 2028-06-10 as the
        // suggestion, two years after the completion date.
        assertEquals(Roll.AskNewDate(LocalDate.of(2028, 6, 10)),
            roll(Template.PATENTE, "2026-06-01", mapOf(Params.GROUP to "C", Params.BIRTH to "1960-03-01")))
        // The tessera sanitaria also asks for a new date, suggesting 2032-01-05, six years after
        // its due date of 2026-01-05.
        assertEquals(Roll.AskNewDate(LocalDate.of(2032, 1, 5)), roll(Template.TESSERA_SANITARIA, "2026-01-05"))
        // Every two months from the anchor, past the current due date.
        assertEquals(next("2026-05-31"), roll(Template.BILL, "2026-03-31", every = RecurrenceUnit.MONTHS, anchor = "2026-01-31"))
    }

    /**
     * The first tap must send ACTION_INSERT carrying the title and a begin time at the due day's
     * local midnight. After that the shadow resolves no activity for the intent, and the screen
     * must show the no_calendar_app text.
     */
    @Test fun addToCalendarSendsTheEventElseSaysNoAppTakesIt() {
        val due = LocalDate.now().plusDays(40)
        save("blank", "Gym card", due)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tapText("Gym card")
            compose.tapText("Add to calendar")
            scenario.onActivity {
                // Reads the intent the activity started from its shadow.
                val sent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_INSERT, sent.action)
                assertEquals("Gym card", sent.getStringExtra(CalendarContract.Events.TITLE))
                // The start of the due day in the system zone, in epoch milliseconds, for example
                // midnight 40 days from today.
                val midnight = due.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                assertEquals(midnight, sent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
            }
            // From here no installed app takes the intent, as on a phone without a calendar.
            shadowOf(app).checkActivities(true)
            compose.tapText("Add to calendar")
            compose.awaitNode(hasText(app.getString(R.string.no_calendar_app)))
        }
    }
}
