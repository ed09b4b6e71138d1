/*
 * A WorkManager job that reschedules every reminder through the app's scheduler, then stores the
 * completion time in reminder state and reports success.
 */
package app.velsatec.entro.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.velsatec.entro.EntroApp

/**
 * Reconcile job: reschedules all reminders and records when it last ran.
 */
class ReconcileWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as EntroApp
        app.scheduler.rescheduleAll(true)
        // Written only after rescheduleAll returns, so if it throws, the previous timestamp stays.
        app.reminderState.lastReconcileAt = System.currentTimeMillis()
        return Result.success()
    }

    companion object {
        const val NAME = "entro-reconcile"
    }
}
