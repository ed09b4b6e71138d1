/*
 * Opens Reminder health from Settings while notification permission is not granted, and expects
 * the Notifications row to read Off. It then grants the permission through the Robolectric shadow,
 * steps the activity to STARTED and back to RESUMED, and expects the row to turn On. Finally it
 * taps the test-notification action and checks the shadow AlarmManager holds an alarm whose
 * PendingIntent carries Scheduler.ACTION_TEST.
 */
package app.velsatec.entro.ui

import android.Manifest
import android.app.AlarmManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.reminders.Scheduler
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()

    @Test fun notificationsRowFollowsThePermissionAndTheTestArmsItsAlarm() {
        app.settings.update { it.copy(onboardingDone = true) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitNode(hasContentDescription("Settings")).performClick()
            compose.tapText("Reminder health")
            compose.awaitNode(hasContentDescription("Notifications: Off"))
            // Granted in system settings; the screen reads the checks again on return.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Stepping down to STARTED and back to RESUMED reproduces the return from system
            // settings that makes the screen check again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.awaitNode(hasContentDescription("Notifications: On"))
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Send a test notification"))
            compose.tapText("Send a test notification")
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            // Uses any rather than single, so other armed alarms do not fail the check; only one
            // with the test action is required.
            assertTrue(alarms.any { shadowOf(it.operation).savedIntent.action == Scheduler.ACTION_TEST })
        }
    }
}
