package app.velsatec.entro.reminders

import android.content.BroadcastReceiver
import android.content.Context
import app.velsatec.entro.EntroApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Runs the receiver's work off the main thread and always calls finish(),
// even on failure.
internal fun BroadcastReceiver.async(context: Context, block: suspend (EntroApp) -> Unit) {
    // goAsync keeps the broadcast alive past onReceive until finish() runs.
    val pending = goAsync()
    val app = context.applicationContext as EntroApp
    // A fresh scope is made for each broadcast, so nothing else cancels this work.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
        try {
            block(app)
        } finally {
            pending.finish()
        }
    }
}
