/*
 * Drives the real MainActivity under Robolectric through a subject's whole life. The subject is
 * created through the add flow, renamed from its own screen and then deleted, and each UI step is
 * checked against the app's repository. The test seeds a deadline directly through the repository,
 * so the subject's screen has a row to show. The final asserts require that deleting the subject
 * leaves that deadline in place with its subject id set to null.
 */
package app.velsatec.entro.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.SubjectKind
import app.velsatec.entro.templates.Category
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SubjectsScreenTest {
    // A test dispatcher, so coroutines resume on the main thread, not on Room's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The application instance that Robolectric created for this test. Its repository both seeds
     * data and checks what the UI wrote.
     */
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()
    private val repo = app.repository

    /**
     * Finds the editable node that currently holds old and replaces its whole text with new.
     * Matching on the old text lets one helper fill the empty "Name" field and later rename
     * "Anna".
     */
    private fun name(old: String, new: String) = compose.awaitNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)

    /** Adds a person, renames it, then deletes it: its deadline stays, under "No subject". */
    @Test fun addEditAndDeleteASubject() {
        // Marks onboarding as done before the launch, so the activity starts past it.
        app.settings.update { it.copy(onboardingDone = true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitNode(hasText("Subjects") and isSelectable()).performClick()
            compose.awaitNode(hasContentDescription("Add subject")).performClick()
            compose.tapText("Person")
            name("Name", "Anna")
            compose.tapText("Save")
            compose.awaitNode(hasText("People"))
            // single() fails unless exactly one subject exists, so the save must have created Anna
            // and nothing else.
            val anna = runBlocking { repo.allSubjects() }.single()
            assertEquals(SubjectKind.PERSON to "Anna", anna.kind to anna.name)
            // Saved straight through the repository, nine days ahead. The returned id is kept to
            // look the deadline up after its subject is gone.
            val id = runBlocking {
                repo.save(Deadline(subjectId = anna.id, template = "blank", category = Category.OTHER, title = "Dentist", dueDate = LocalDate.now().plusDays(9)))
            }

            compose.tapText("Anna")
            compose.awaitNode(hasText("Dentist"))
            compose.awaitNode(hasContentDescription("Edit subject")).performClick()
            name("Anna", "Anna B.")
            compose.tapText("Save")
            // Waiting for the new name on screen makes sure the edit reached the subject screen
            // before the repository is read.
            compose.awaitNode(hasText("Add a deadline for Anna B."))
            assertEquals("Anna B.", runBlocking { repo.getSubject(anna.id)!!.name })

            compose.awaitNode(hasContentDescription("Edit subject")).performClick()
            // Two taps: the first opens a confirmation and the second confirms it.
            compose.tapText("Delete subject")
            compose.tapText("Delete")
            compose.tapText("No subject")
            compose.onNodeWithText("Anna B.").assertDoesNotExist()
            assertEquals(emptyList<Any>(), runBlocking { repo.allSubjects() })
            // The !! fails the test if the deadline itself was removed. A non-null subjectId fails
            // it if the link was kept.
            assertNull(runBlocking { repo.getDeadline(id)!!.subjectId })
        }
    }
}
