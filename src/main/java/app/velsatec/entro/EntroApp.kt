package app.velsatec.entro

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.velsatec.entro.data.ReminderState
import app.velsatec.entro.data.Repository
import app.velsatec.entro.data.SettingsStore
import app.velsatec.entro.data.db.EntroDatabase
import app.velsatec.entro.reminders.Notifier
import app.velsatec.entro.reminders.ReconcileWorker
import app.velsatec.entro.reminders.Scheduler
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Application singleton: wires repository + scheduling, registers periodic reconcile,
 *  and reschedules everything once on process start. */
class EntroApp : Application(), Configuration.Provider {
    /**
     * Set only in onCreate; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: SettingsStore
        private set
    lateinit var reminderState: ReminderState
        private set
    lateinit var repository: Repository
        private set
    lateinit var scheduler: Scheduler
        private set

    /**
     * Process-lifetime scope, never cancelled; SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Lets WorkManager start on first use where no startup provider has run first. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
        reminderState = ReminderState(this)
        scheduler = Scheduler(this)

        val dao = EntroDatabase.create(this).dao()
        // The callback reads scheduler when it runs, so scheduler must be assigned before
        // repository can fire it; data changes reschedule with false, unlike the true used on
        // startup.
        repository = Repository(dao, onChanged = { scheduler.rescheduleAll(false) })

        Notifier.createChannels(this)

        // Periodic reconcile: ~once a day via WorkManager.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "entro-reconcile",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ReconcileWorker::class.java, 24, TimeUnit.HOURS).build(),
        )

        // One-shot reschedule on app process start.
        scope.launch { scheduler.rescheduleAll(true) }
    }
}
