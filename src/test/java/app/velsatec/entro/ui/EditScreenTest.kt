/*
 * Exercises the add and edit flows of MainActivity under Robolectric. Each test taps through the
 * screens by visible text, fills dates through the date picker's text input, saves, then polls the
 * repository's active deadlines or waits for the screen that follows. setUp marks onboarding done
 * and installs a task-executor delegate that reports every thread as main, and tearDown removes
 * it. Covered cases are a revisione computed from a vehicle subject, a monthly subscription,
 * refusing a blank with no date, editing from Detail, and the screens where the Add button shows.
 */
package app.velsatec.entro.ui

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.data.db.SubjectKind
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class EditScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()
    /**
     * Reads the active deadlines synchronously; the tests poll it inside waitUntil after Save.
     */
    private fun saved() = runBlocking { app.repository.activeDeadlines() }

    @Before fun setUp() {
        app.settings.update { it.copy(onboardingDone = true) }
        // The test runs effects on an unconfined dispatcher, so a save's coroutine goes back to
        // the screen on Room's thread (the app's main dispatcher never does): let the lifecycle
        // of the navigation that follows take that thread as the main one.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() = true
        })
    }

    /**
     * Setting the delegate to null restores the default executor, so the always-main override does
     * not reach later tests.
     */
    @After fun tearDown() = ArchTaskExecutor.getInstance().setDelegate(null)

    /**
     * Waits for the first node showing text, scrolls it into view and clicks it; it fails if the
     * node does not appear within awaitNode's five seconds.
     */
    private fun click(text: String) = compose.awaitNode(hasText(text)).performScrollTo().performClick()

    /** Types [digits] into the open date picker's input (MM/DD/YYYY) and confirms. */
    private fun typeDate(field: String, digits: String) {
        click(field)
        // Matches only the editable field inside the dialog, so text fields on the screen behind
        // it are not chosen.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(digits)
        compose.onNodeWithText("OK").performClick()
    }

    @Test fun revisioneForACarFromItsSubjectSavesTheComputedDate() {
        val car = runBlocking {
            // A car registered in June 2022; the id returned is compared with the saved deadline's
            // subjectId.
            app.repository.saveSubject(Subject(kind = SubjectKind.VEHICLE, name = "Panda", vehicleCategory = "CAR", registration = "2022-06"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // isSelectable narrows the match to the selectable node labelled Subjects.
            compose.awaitNode(hasText("Subjects") and isSelectable()).performClick()
            click("Panda")
            // The subject page is scrolled until the add row exists, since it may start below the
            // visible area.
            compose.awaitNode(hasScrollToNodeAction()).performScrollToNode(hasText("Add a deadline for Panda"))
            click("Add a deadline for Panda")
            click("Revisione")
            click("Save")
            compose.waitUntil(5_000) { saved().isNotEmpty() }
            val d = saved().single()
            // First revisione four years after registration, at the end of that month.
            assertEquals(LocalDate.of(2026, 6, 30) to car, d.dueDate to d.subjectId)
            assertEquals("Revisione", d.title)
        }
    }

    @Test fun monthlySubscriptionWithATypedDate() {
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Add a deadline")
            click("Subscription")
            // The digits mean 15 March 2027 in the MM/DD/YYYY input.
            typeDate("Due date", "03152027")
            click("Save")
            compose.waitUntil(5_000) { saved().isNotEmpty() }
            val d = saved().single()
            assertEquals(LocalDate.of(2027, 3, 15), d.dueDate)
            // A subscription saves as recurring every 1 month.
            assertEquals(RecurrenceUnit.MONTHS to 1, d.recurUnit to d.recurEvery)
        }
    }

    @Test fun blankWithoutADateIsRefused() {
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Add a deadline")
            click("Blank")
            click("Save")
            // Save with no due date must show this message and write nothing.
            compose.awaitNode(hasText("Add a due date first"))
            assertEquals(emptyList<Deadline>(), saved())
        }
    }

    @Test fun editFromDetailChangesTitleAndDate() {
        runBlocking {
            app.repository.save(Deadline(template = "blank", category = Category.OTHER, title = "Gym card", dueDate = LocalDate.now().plusDays(40)))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Gym card")
            compose.awaitNode(hasContentDescription("Edit")).performClick()
            // hasSetTextAction picks the editable title field holding Gym card rather than any
            // other Gym card text.
            compose.awaitNode(hasSetTextAction() and hasText("Gym card")).performTextReplacement("Pool card")
            // Sets 20 January 2028 as the new due date.
            typeDate("Due date", "01202028")
            click("Save")
            // Back on Detail (its Edit button), showing the new title and date.
            compose.awaitNode(hasContentDescription("Edit"))
            compose.onNodeWithText("Pool card").assertExists()
            // The date may sit inside longer text and differ in case, so the match uses substring
            // and ignoreCase.
            compose.onNodeWithText(Format.longDate(LocalDate.of(2028, 1, 20), app.resources), substring = true, ignoreCase = true)
                .assertExists()
        }
    }

    @Config(qualifiers = "h1000dp")
    @Test fun addButtonShowsOnUpcomingAndTimelineAndAddsAnother() {
        // Seeds two deadlines due in 40 days, so Upcoming has rows on launch.
        for (title in listOf("Gym card", "Car wash")) runBlocking {
            app.repository.save(Deadline(template = "blank", category = Category.OTHER, title = title, dueDate = LocalDate.now().plusDays(40)))
        }
        // The Add button is matched by its text together with a click action.
        val add = hasText("Add") and hasClickAction()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitNode(add)
            click("Gym card")
            compose.awaitNode(hasContentDescription("Edit"))
            compose.onNode(add).assertDoesNotExist()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.awaitNode(hasText("Subjects") and isSelectable()).performClick()
            // Nothing is awaited here, so the test idles first and then asserts that Add is
            // absent.
            compose.waitForIdle()
            compose.onNode(add).assertDoesNotExist()
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.awaitNode(hasText("Reminder health"))
            compose.onNode(add).assertDoesNotExist()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.awaitNode(hasText("Timeline") and isSelectable()).performClick()
            compose.awaitNode(add).performClick()
            click("Subscription")
            // A date ten days ahead, formatted as the picker's MMddyyyy digits.
            typeDate("Due date", LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("MMddyyyy")))
            click("Save")
            // Three deadlines in the repository means the subscription was added beside the two
            // seeded ones.
            compose.waitUntil(5_000) { saved().size == 3 }
            compose.awaitNode(hasText("Upcoming") and isSelectable()).performClick()
            for (title in listOf("Subscription", "Gym card", "Car wash")) compose.awaitNode(hasText(title))
        }
    }
}
