/*
 * Receives reminder alarms: the test action posts a test notification and records its delivery
 * time, while any other broadcast passes the app to async to reschedule all reminders.
 */
package app.velsatec.entro.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.velsatec.entro.EntroApp

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "app.velsatec.entro.TEST_REMINDER") {
            Notifier.postTest(context)
            (context.applicationContext as EntroApp).reminderState.lastDeliveredAt = System.currentTimeMillis()
            // Returning here keeps test alarms from triggering a full reschedule.
            return
        }
        async(context) { app ->
            app.scheduler.rescheduleAll(true)
        }
    }
}
