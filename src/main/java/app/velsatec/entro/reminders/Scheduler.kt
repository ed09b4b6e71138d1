package app.velsatec.entro.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.velsatec.entro.EntroApp
import app.velsatec.entro.widget.NextDeadlinesWidget
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Re-plans the reminder set and keeps a single alarm armed for the next
 * pending reminder. The whole recompute runs under a [Mutex].
 */
class Scheduler(private val app: EntroApp) {

    private val mutex = Mutex()

    /**
     * @param deliver true to post the reminders due now; false to only
     *   re-plan and re-arm.
     */
    suspend fun rescheduleAll(deliver: Boolean = true) {
        mutex.withLock {
            val now = System.currentTimeMillis()
            val state = app.reminderState
            val settings = app.settings.state.value
            val active = app.repository.activeDeadlines()
            val inputs = active.map {
                ReminderInput(it.id, it.dueDate, it.dueTime, it.leads,
                    it.updatedAt, it.archived)
            }
            val snoozeKeys = active.map {
                ReminderPlanner.snoozeKey(it.id, it.dueDate)
            }.toSet()
            // Snoozes are keyed by deadline id and due date, so entries for deadlines no longer
            // active, or whose due date moved, drop out here.
            var snoozes = state.snoozes.filterKeys { it in snoozeKeys }
            val planned = ReminderPlanner.plan(
                inputs, settings.reminderTime, ZoneId.systemDefault(), snoozes)
            var fired = ReminderPlanner.prune(state.fired, planned)
            var pending = ReminderPlanner.pending(planned, fired)

            if (deliver) {
                val batch = ReminderPlanner.dueNow(pending, now)
                if (batch.show.isNotEmpty()) {
                    val byId = active.associateBy { it.id }
                    val subjects = app.repository.allSubjects().associateBy { it.id }
                    Notifier.post(app, batch.show, byId, subjects, now)
                    fired = fired + batch.consumed
                    // Once the snooze reminder (lead -1) shows, its
                    // snooze-map entry is consumed.
                    snoozes = snoozes.filterKeys { k ->
                        batch.show.none { r ->
                            ReminderPlanner.snoozeKey(r.deadlineId, r.due) == k
                                && r.lead == PlannedReminder.SNOOZE
                        }
                    }
                    state.lastDeliveredAt = now
                    // Recomputed after delivery so the next alarm is not aimed at a reminder that
                    // was just shown.
                    pending = pending.filter { it.key !in fired }
                }
            }

            val next = ReminderPlanner.nextAlarm(pending, now)
            arm(app, next)
            state.fired = fired
            state.snoozes = snoozes
            // A stored 0 means no alarm is armed.
            state.nextAlarmAt = next ?: 0L
            // Runs after state is written so the widget reads the updated values.
            NextDeadlinesWidget.refresh(app)
        }
    }

    /**
     * Snooze = "remind me again tomorrow at the configured reminder time".
     * The entry is keyed by deadline id and due date, so it is pruned when
     * the deadline leaves or its due date changes, and cleared once the
     * snooze reminder shows.
     */
    suspend fun snooze(deadlineId: Long) {
        // An unknown id is a no-op.
        val deadline = app.repository.getDeadline(deadlineId) ?: return
        // Always the next calendar day, so snoozing at 23:30 with a 09:00 reminder time re-reminds
        // about 9.5 hours later.
        val at = LocalDate.now().plusDays(1)
            .atTime(app.settings.state.value.reminderTime)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Under the mutex, so a re-plan running now does not write back its older copy over it.
        mutex.withLock {
            app.reminderState.snoozes = app.reminderState.snoozes +
                (ReminderPlanner.snoozeKey(deadline.id, deadline.dueDate) to at)
        }
        Notifier.cancel(app, deadlineId)
        // Only re-plans and re-arms, so snoozing posts nothing itself.
        rescheduleAll(deliver = false)
    }

    companion object {
        const val ACTION_TEST = "app.velsatec.entro.TEST_REMINDER"

        /**
         * Distinct request codes keep the test alarm from replacing or cancelling the real one.
         */
        private const val REQ_ALARM = 1
        private const val REQ_TEST = 2

        private fun pending(ctx: Context, test: Boolean): PendingIntent {
            val intent = Intent(ctx, AlarmReceiver::class.java).apply {
                if (test) action = ACTION_TEST
            }
            return PendingIntent.getBroadcast(
                ctx,
                if (test) REQ_TEST else REQ_ALARM,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Arm (or cancel, when [at] is null) the single real alarm. */
        fun arm(ctx: Context, at: Long?) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            // The same request code and intent each time, so each call replaces the previously
            // armed alarm and only one real alarm exists.
            val pi = pending(ctx, test = false)
            if (at == null) {
                am.cancel(pi)
            } else {
                // The alarm still fires in Doze but is inexact, so delivery can lag the planned
                // time.
                am.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, at, pi)
            }
        }

        /** Arm a one-shot test alarm ~1 minute out. */
        fun armTest(ctx: Context) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60_000,
                pending(ctx, test = true),
            )
        }
    }
}
