/*
 * Checks the timeline in two ways. Through the launched app, a monthly subscription saved today
 * must show as a repeat once the month three months ahead is picked. Directly, timelineEntries
 * gets a fixed set of deadlines, and its result is compared with a list built by hand. Each entry
 * is reduced to its title, ISO date string and projected flag before comparing. The deadline
 * helper fixes the category, so cases differ only in template, title, due date and recurrence
 * unit.
 */
package app.velsatec.entro.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import app.velsatec.entro.ui.screens.timelineEntries
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TimelineScreenTest {
    // A test dispatcher, so coroutines resume on the main thread, not on Room's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()

    private fun deadline(template: String, title: String, due: LocalDate, unit: RecurrenceUnit? = null) = Deadline(
        template = template, category = Category.SUBSCRIPTIONS, title = title, dueDate = due, recurUnit = unit,
    )

    @Test fun monthlySubscriptionRepeatsInALaterMonth() {
        app.settings.update { it.copy(onboardingDone = true) }
        val today = LocalDate.now()
        // Saved before launch; RecurrenceUnit.MONTHS is what makes it recur.
        runBlocking { app.repository.save(deadline("subscription", "Streaming", today, RecurrenceUnit.MONTHS)) }
        val later = today.plusMonths(3)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitNode(hasText("Timeline") and isSelectable()).performClick()
            // Picks the month tab for today plus three months, then waits for that month's header
            // and a "Repeats" row on that date.
            compose.tapText(Format.monthShort(YearMonth.from(later), app.resources))
            compose.awaitNode(hasText(Format.monthYear(YearMonth.from(later), app.resources)))
            compose.awaitNode(hasText("Repeats · " + Format.shortDate(later, app.resources)))
            compose.onNodeWithText("Streaming").assertExists()
        }
    }

    /** Overdue rows sit on today, and repeat only after it; repeats step from the anchor without drifting; only user templates repeat; the window ends after 12 months. */
    @Test fun projectionRules() {
        // A fixed date keeps the result independent of the clock. The window starts in January
        // 2026, so "too late" (2027-01-01) falls outside it.
        val today = LocalDate.of(2026, 1, 10)
        // Passed the month of today as the window's start and today itself. "policy" has a MONTHS
        // unit but a non-user template, so it is expected only once, on 2026-06-01.
        val entries = timelineEntries(
            listOf(
                deadline("blank", "overdue", LocalDate.of(2025, 12, 20)),
                deadline("subscription", "monthly", LocalDate.of(2026, 1, 31), RecurrenceUnit.MONTHS),
                deadline("rc_auto", "policy", LocalDate.of(2026, 6, 1), RecurrenceUnit.MONTHS),
                deadline("blank", "too late", LocalDate.of(2027, 1, 1)),
                deadline("subscription", "missed", LocalDate.of(2025, 11, 10), RecurrenceUnit.MONTHS),
            ),
            YearMonth.from(today), today,
        ).map { Triple(it.deadline.title, it.date.toString(), it.projected) }
        // Occurrence k is the anchor plus k months: month ends clamp without drifting.
        val monthly = (0..11L).map { Triple("monthly", LocalDate.of(2026, 1, 31).plusMonths(it).toString(), it > 0) }
        // Overdue by two periods: missed terms are not projected, repeats follow today's row.
        val missed = (2..13L).map { Triple("missed", LocalDate.of(2025, 11, 10).plusMonths(it).toString(), it > 2) }
        // Worked cases: "monthly" runs 2026-01-31, 02-28, 03-31 … 12-31, 12 dates with only the
        // first not projected. "missed" starts at k=2, 2026-01-10, which is today, and only k>2 is
        // projected, up to 2026-12-10. "overdue" moves to 2026-01-10. ISO strings sort like dates,
        // and sortedBy is stable, so on 2026-01-10 "overdue" stays ahead of "missed".
        // timelineEntries must order that tie the same way.
        val expected = (monthly + Triple("overdue", "2026-01-10", false) + missed + Triple("policy", "2026-06-01", false))
            .sortedBy { it.second }
        assertEquals(expected, entries)
    }
}
