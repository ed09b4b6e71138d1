/*
 * Drives the Settings screen of MainActivity under Robolectric, over a home subject and two
 * deadlines saved before each test. settings launches the activity, opens Settings and hands the
 * scenario to the test body. pick answers the next activity-for-result request with a content Uri
 * that the shadow content resolver maps onto a local file, so exports land in that file and
 * imports read it back. The tests cover reminder time and theme, an encrypted export imported with
 * a wrong then a right password and merged, and plain JSON and .ics exports parsed from their
 * files.
 */
package app.velsatec.entro.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.design.tokens.htDarkColors
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.data.backup.BackupCodec
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.data.db.SubjectKind
import app.velsatec.entro.templates.Category
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()

    /**
     * Every test starts with one HOME subject and two deadlines due in 40 days, both linked to it.
     */
    @Before fun onboardedWithData() {
        app.settings.update { it.copy(onboardingDone = true) }
        runBlocking {
            val home = app.repository.saveSubject(Subject(kind = SubjectKind.HOME, name = "Flat"))
            for (title in listOf("Gym card", "Boiler check")) {
                app.repository.save(Deadline(template = "blank", category = Category.OTHER, title = title, subjectId = home, dueDate = LocalDate.now().plusDays(40)))
            }
        }
    }

    /**
     * Scrolls the scrollable container until the text is in the tree, then clicks the node showing
     * it.
     */
    private fun click(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Answers the activity-result launcher's next request with a document kept in [file]. (A
     * `file://` Uri writes, but its stream fails to close under Robolectric on Java 17.)
     */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity {
        val uri = Uri.parse("content://entro.test/${file.name}")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // Returns RESULT_OK with the Uri as data to the intent the activity started for a result,
        // as if a document had been picked.
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun settings(test: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").performClick()
            test(it)
        }

    /** The colour the text [text] is drawn in. */
    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The node's GetTextLayoutResult action fills the list, which must hold exactly one
        // layout; the colour comes from that layout input's style.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test fun reminderTimeAndThemeChangeAtOnce() = settings {
        click("Reminder time")
        // Picks 7 on the time picker by its content description; after OK both the row text and
        // the stored setting must read 07:00.
        compose.onNodeWithContentDescription("7 o'clock").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("07:00").assertExists()
        assertEquals(LocalTime.of(7, 0), app.settings.state.value.reminderTime)
        click("Dark")
        compose.waitForIdle()
        // After Dark is chosen, the Theme label must be drawn in the dark palette's onSurface
        // colour.
        assertEquals(htDarkColors.onSurface, colorOf("Theme"))
    }

    @Test fun encryptedExportThenImportWithWrongThenRightPasswordMerges() = settings {
        val file = File(app.cacheDir, "backup.entro")
        click("Export encrypted backup")
        compose.onNodeWithText("Password").performTextInput("short")
        compose.onNodeWithText("Too short: use at least 8 characters").assertExists()
        // performTextInput appends, so short followed by -but-long gives short-but-long, which the
        // repeat field must match.
        compose.onNodeWithText("Password").performTextInput("-but-long")
        compose.onNodeWithText("Repeat the password").performTextInput("short-but-long")
        compose.onNodeWithText("Choose where to save").performClick()
        // Rotated while the picker shows: the password still protects the file.
        it.recreate()
        pick(it, file)
        // Export and encryption run off the idling test, so each step waits up to 20 seconds for
        // its message.
        compose.waitUntilExactlyOneExists(hasText("Backup saved"), 20_000)
        click("Import a backup")
        pick(it, file)
        compose.waitUntilExactlyOneExists(hasText("Encrypted backup"), 20_000)
        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.onNodeWithText("Open").performClick()
        compose.waitUntilExactlyOneExists(hasText("Wrong password. Try again."), 20_000)
        compose.onNodeWithText("Password").performTextInput("short-but-long")
        compose.onNodeWithText("Open").performClick()
        // After decryption, the import screen summarises the backup as 2 deadlines and 1 subject.
        compose.waitUntilExactlyOneExists(hasText("2 deadlines · 1 subject", substring = true), 20_000)
        compose.onNodeWithText("Merge").performClick()
        compose.waitUntilExactlyOneExists(hasText("Backup imported"), 20_000)
        runBlocking {
            // Merge keeps the two existing deadlines and adds the two from the backup, so each
            // title appears twice and there are two subjects in all.
            assertEquals(listOf("Boiler check", "Boiler check", "Gym card", "Gym card"), app.repository.activeDeadlines().map { it.title }.sorted())
            assertEquals(2, app.repository.allSubjects().size)
        }
    }

    @Test fun plainJsonAfterItsWarningAndIcsWriteFilesThatParseBack() = settings {
        val json = File(app.cacheDir, "plain.json")
        val ics = File(app.cacheDir, "deadlines.ics")
        click("Export as plain JSON")
        compose.onNodeWithText("This file is not encrypted", substring = true).assertExists()
        compose.onNodeWithText("Choose where to save").performClick()
        pick(it, json)
        compose.waitUntilExactlyOneExists(hasText("Backup saved"), 20_000)
        // The plain file decodes with BackupCodec.decode into exactly the two seeded titles.
        assertEquals(setOf("Gym card", "Boiler check"), BackupCodec.decode(json.readBytes()).deadlines.map { it.title }.toSet())
        // The snackbar covers the last row until it goes.
        compose.waitUntilDoesNotExist(hasText("Backup saved"), 20_000)
        click("Export to calendar (.ics)")
        pick(it, ics)
        compose.waitUntilExactlyOneExists(hasText("Calendar file saved"), 20_000)
        // Splitting on BEGIN:VEVENT gives one more piece than there are events, so two deadlines
        // give 2.
        assertEquals(2, ics.readText().split("BEGIN:VEVENT").size - 1)
    }
}
