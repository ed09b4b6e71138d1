/*
 * Drives MainActivity under Robolectric through the Compose test rule and checks what a user sees.
 * One test clicks through onboarding, checks the two settings flags, selects each tab, then opens
 * Reminder health from Settings and comes back. The other test seeds settings and a saved deadline
 * first, then launches the activity with a "deadlineId" extra and expects that deadline's detail.
 * Each test starts its own ActivityScenario and closes it with use.
 */
package app.velsatec.entro

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.templates.Category
import app.velsatec.entro.ui.awaitNode
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntroRootTest {
    /**
     * An empty rule launches nothing itself, which lets the second test change settings and build
     * an intent before any activity exists.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()

    @Test fun onboardingThenTabsSettingsHealthAndBack() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText("Turn on reminders").performClick()
            // Lets the click's effects settle before the test reads settings state directly rather
            // than through the UI.
            compose.waitForIdle()
            assertTrue(app.settings.state.value.onboardingDone && app.settings.state.value.notificationsAsked)
            for (tab in listOf("Timeline", "Subjects", "Upcoming")) {
                // Matching hasText together with isSelectable narrows the match to the tab,
                // because onNode fails when the same text matches more than one node.
                compose.onNode(hasText(tab) and isSelectable()).performClick()
                compose.onNode(hasText(tab) and isSelectable()).assertIsSelected()
            }
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText("Reminder health").performClick()
            compose.onNodeWithText("Checks").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            // The entry being back on screen shows that Back returned to Settings.
            compose.onNodeWithText("Reminder health").assertExists()
        }
    }

    @Test fun deadlineIdIntentOpensItsDetail() {
        // Marked done before launch so the activity skips the onboarding pages that the first test
        // clicks through.
        app.settings.update { it.copy(onboardingDone = true) }
        // save suspends, so runBlocking waits for the new id that goes into the intent extra; a
        // due date 40 days ahead keeps the deadline in the future.
        val id = runBlocking {
            app.repository.save(Deadline(template = "blank", category = Category.OTHER, title = "Gym card", dueDate = LocalDate.now().plusDays(40)))
        }
        val intent = Intent(app, MainActivity::class.java).putExtra("deadlineId", id)
        ActivityScenario.launch<MainActivity>(intent).use {
            // Seeing the saved title together with an Edit action shows that the extra opened this
            // deadline's detail.
            compose.awaitNode(hasText("Gym card"))
            compose.onNodeWithContentDescription("Edit").assertExists()
        }
    }
}
