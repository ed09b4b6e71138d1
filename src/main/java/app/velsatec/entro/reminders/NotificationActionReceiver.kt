/*
 * Handles a deadline notification's action broadcasts without opening the app: "Done" dismisses
 * the notification and marks the deadline done for today through the repository, "Snooze" hands
 * the deadline to the scheduler, and both then cancel the group summary once nothing else is
 * showing.
 */
package app.velsatec.entro.reminders

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

/**
 * Handles "Done" and "Snooze" taps on a reminder notification without opening the app.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DONE = "app.velsatec.entro.DONE"
        const val ACTION_SNOOZE = "app.velsatec.entro.SNOOZE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val deadlineId = intent.getLongExtra("deadlineId", 0L)
        // A missing extra reads as 0, so broadcasts without a deadline id are ignored.
        if (deadlineId == 0L) return
        // Any other action falls through and does nothing.
        when (intent.action) {
            ACTION_DONE -> async(context) { app ->
                Notifier.cancel(app, deadlineId)   // dismiss instantly, then write
                app.repository.markDone(deadlineId, LocalDate.now())
                clearSummaryIfAlone(context)
            }
            ACTION_SNOOZE -> async(context) { app ->
                app.scheduler.snooze(deadlineId)
                clearSummaryIfAlone(context)
            }
        }
    }

    /** Cancels the group summary ([Notifier.SUMMARY_ID]) once no other notification remains. */
    private fun clearSummaryIfAlone(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // activeNotifications lists this app's posted notifications, so a count of zero leaves
        // only the summary itself.
        val children = nm.activeNotifications.count { it.id != Notifier.SUMMARY_ID }
        if (children == 0) nm.cancel(Notifier.SUMMARY_ID)
    }
}
