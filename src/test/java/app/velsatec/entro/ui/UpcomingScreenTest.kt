/*
 * Checks how deadlines fall into sections. Once in the launched app, it seeds one overdue and one
 * far-off deadline and compares the vertical order of the section headers and rows. Once directly,
 * it asks Sections for each deadline's section and for the grouped list around month boundaries.
 * The helper builds blank-template deadlines with an optional grace period.
 */
package app.velsatec.entro.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.domain.Section
import app.velsatec.entro.domain.Sections
import app.velsatec.entro.templates.Category
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class UpcomingScreenTest {
    // A test dispatcher, so coroutines resume on the main thread, not on Room's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()

    private fun deadline(title: String, due: LocalDate, grace: Int = 0) =
        Deadline(template = "blank", category = Category.OTHER, title = title, dueDate = due, graceDays = grace)

    @Test fun twoDeadlinesSortIntoTheirSectionsAndOneOpens() {
        app.settings.update { it.copy(onboardingDone = true) }
        runBlocking {
            // Eight months ahead belongs in Later; ten days back belongs in Overdue.
            app.repository.save(deadline("Passport", LocalDate.now().plusMonths(8)))
            app.repository.save(deadline("Car tax", LocalDate.now().minusDays(10)))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Top to bottom: the hero (the next one), then Overdue with its row, then Later with its row.
            val order = listOf("Overdue", "Car tax", "Later").map {
                compose.awaitNode(hasText(it)).fetchSemanticsNode().boundsInRoot.top
            } + compose.onAllNodesWithText("Passport").onLast().fetchSemanticsNode().boundsInRoot.top
            // Sorting leaves the list unchanged only if the tops never decrease, i.e. the four
            // labels sit top to bottom in this order.
            assertEquals(order.sorted(), order)
            // Neither deadline is due this month, so that header must be absent.
            compose.onNodeWithText("This month").assertDoesNotExist()
            compose.tapText("Car tax")
            // The opened deadline must show its due date as ten days past, and an Edit action.
            compose.awaitNode(hasText("10 days ago"))
            compose.onNodeWithContentDescription("Edit").assertExists()
        }
    }

    /** Grace counts as overdue; this month is the calendar month; the next three months end on the day. */
    @Test fun sectionBoundaries() {
        // Worked cases: 01-29 with 5 grace days is still OVERDUE. 01-31 shares January, so
        // THIS_MONTH. 02-01 through 04-30 are NEXT_3_MONTHS. 05-01 is LATER.
        val today = LocalDate.of(2026, 1, 30)
        val cases = listOf(
            deadline("grace", today.minusDays(1), grace = 5) to Section.OVERDUE,
            deadline("month end", LocalDate.of(2026, 1, 31)) to Section.THIS_MONTH,
            deadline("next month", LocalDate.of(2026, 2, 1)) to Section.NEXT_3_MONTHS,
            deadline("three months", LocalDate.of(2026, 4, 30)) to Section.NEXT_3_MONTHS,
            deadline("after", LocalDate.of(2026, 5, 1)) to Section.LATER,
        )
        assertEquals(cases.map { it.second }, cases.map { Sections.of(it.first, today) })
        // Input is reversed, so the result cannot just follow input order. Sections come out in
        // fixed order, and within NEXT_3_MONTHS "next month" must precede "three months", which is
        // ascending by date.
        val grouped = Sections.group(cases.map { it.first }.reversed(), today)
        assertEquals(listOf(Section.OVERDUE, Section.THIS_MONTH, Section.NEXT_3_MONTHS, Section.LATER), grouped.map { it.first })
        assertEquals(listOf("next month", "three months"), grouped[2].second.map { it.title })
    }
}
