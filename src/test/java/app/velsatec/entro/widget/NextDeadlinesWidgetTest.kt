/*
 * Checks the home-screen widget end to end under Robolectric. Widget id 1 is bound to
 * NextDeadlinesReceiver on the shadow AppWidgetManager, and an update broadcast makes it render.
 * The test then pumps the main looper until the rendered views contain the expected text: first
 * the empty-state string, then the title of a deadline saved afterwards. The Before and After
 * hooks install a test WorkManager for this app and clear it again.
 */
package app.velsatec.entro.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.templates.Category
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NextDeadlinesWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()
    private val host = shadowOf(AppWidgetManager.getInstance(app))

    /** Glance runs its sessions as WorkManager work: here, on one bound to this test's app. */
    @Before fun workManagerOfThisApp() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /**
     * Clears the test delegate so tests run later in the same process do not reuse this one's
     * WorkManager.
     */
    @After fun defaultWorkManager() = WorkManagerImpl.setDelegate(null)

    /**
     * Collects the text of every TextView in a depth-first walk. Null or any other view adds
     * nothing, so an unrendered widget gives an empty list.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the host's looper (Glance's session and its frame delays) until widget [id] shows [text]. */
    private fun awaitText(id: Int, text: String) {
        // Up to 300 rounds of 100 ms of looper time plus a 20 ms real sleep: about 30 s of
        // simulated time and at least 6 s of wall time. The sleep gives work on other threads real
        // time to run.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (text in texts(host.getViewFor(id))) return
            Thread.sleep(20)
        }
        // The message shows what the widget held instead, to tell a wrong render from no render.
        fail("widget shows ${texts(host.getViewFor(id))}, not $text")
    }

    @Test fun placedWidgetShowsTheNextDeadlineAndFollowsASave() {
        val receiver = ComponentName(app, NextDeadlinesReceiver::class.java)
        // Registers id 1 as a placed widget whose provider is the receiver.
        host.addBoundWidget(1, AppWidgetProviderInfo().apply { provider = receiver })
        // Aimed only at the receiver and carrying id 1; this broadcast starts the first render.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        awaitText(1, app.getString(R.string.widget_empty))
        runBlocking {
            app.repository.save(Deadline(template = "blank", category = Category.OTHER, title = "Passport", dueDate = LocalDate.now().plusDays(9)))
        }
        // No second broadcast is sent, so the widget must follow the save by itself.
        awaitText(1, "Passport")
    }
}
