package app.velsatec.entro.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import app.velsatec.entro.data.Repository
import app.velsatec.entro.data.backup.BackupCodec
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Category
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<EntroApp>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val shown = shadowOf(nm)
    private val today = LocalDate.now()

    @Before fun startSettled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.settings.update { it.copy(reminderTime = LocalTime.MIN) }
        // WorkManager, one per JVM, runs the daily reconcile once from its first start, maybe into
        // a later test; that run and this start's reschedule would arm and deliver too.
        await { reconcile().nextScheduleTimeMillis > System.currentTimeMillis() + 60_000 }
        runBlocking { app.scheduler.rescheduleAll(false) }
    }

    /** A delivery still re-planning would arm its alarm into the next test's host. */
    @After fun replanDone() = runBlocking { app.scheduler.rescheduleAll(false) }

    private fun reconcile() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ReconcileWorker.NAME).get().single()

    /** Restores deadlines due today with lead 0, last edited yesterday, from a backup: that arms the alarm. */
    private fun restore(vararg ids: Long) = runBlocking {
        val yesterday = System.currentTimeMillis() - 86_400_000
        val ds = ids.map {
            Deadline(id = it, template = "blank", category = Category.OTHER, title = "D$it", dueDate = today,
                recurUnit = RecurrenceUnit.MONTHS, leadDays = Deadline.encodeLeads(listOf(0)), createdAt = yesterday)
        }
        app.repository.import(BackupCodec.toFile(emptyList(), ds, emptyList(), ""), Repository.ImportMode.REPLACE)
    }

    /** Idles the host's main looper until [done]: receivers and WorkManager finish off it. */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** Delivers the armed alarm's broadcast as the host does and waits until [done]. */
    private fun fireAlarm(done: () -> Boolean) {
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        await(done)
    }

    @Test fun armedAlarmPostsEachDueReminderOnceAndFourWithASummary() {
        restore(1)
        fireAlarm { shown.size() == 1 }
        assertEquals("D1", shown.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
        nm.cancelAll()
        restore(1, 2, 3, 4, 5)
        fireAlarm { shown.allNotifications.any { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 } }
        assertNull(shown.getNotification(1))
        assertEquals(5, shown.size())
    }

    @Test fun doneRollsTheDeadlineOnAndSnoozeRecordsTomorrow() {
        restore(1, 2)
        // The delivery leaves no alarm; Done's re-plan arms next month's, once it has written its snoozes.
        fireAlarm { shown.size() == 2 && app.reminderState.nextAlarmAt == 0L }
        shown.getNotification(1).actions[0].actionIntent.send()
        await { app.reminderState.nextAlarmAt > 0 }
        assertEquals(today.plusMonths(1), runBlocking { app.repository.getDeadline(1)!!.dueDate })
        shown.getNotification(2).actions[1].actionIntent.send()
        await { shown.size() == 0 }
        val tomorrow = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(mapOf(ReminderPlanner.snoozeKey(2, today) to tomorrow), app.reminderState.snoozes)
    }

    @Test fun testAlarmPostsTheTestNotificationAndRecordsDelivery() {
        Scheduler.armTest(app)
        alarms.scheduledAlarms.single().operation!!.send()
        await { app.reminderState.lastDeliveredAt > 0 }
        assertEquals(app.getString(R.string.test_notification_title),
            shown.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun dailyReconcileIsEnqueuedAndItsRunIsRecorded() {
        assertEquals(TimeUnit.DAYS.toMillis(1), reconcile().periodicityInfo!!.repeatIntervalMillis)
        val result = runBlocking { TestListenableWorkerBuilder<ReconcileWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(app.reminderState.lastReconcileAt > 0)
    }
}
