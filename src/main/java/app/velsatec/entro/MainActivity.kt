/*
 * Hosts the Compose UI and turns launch intents that carry a positive deadlineId into OpenRequest
 * values on a state flow read by EntroRoot.
 */
package app.velsatec.entro

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.velsatec.entro.reminders.Notifier
import app.velsatec.entro.ui.EntroRoot
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    private val openRequests = MutableStateFlow<OpenRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped on recreation, so a restored activity does not reopen the deadline from its
        // original intent.
        if (savedInstanceState == null) handle(intent)
        setContent {
            EntroRoot(app = application as EntroApp, openRequests = openRequests)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val id = intent?.getLongExtra("deadlineId", 0L) ?: 0L
        if (id > 0) {
            Notifier.cancel(this, id) // dismiss the deadline's notification
            // Each OpenRequest gets a fresh nonce, so opening the same deadline twice still
            // changes the flow's value.
            openRequests.value = OpenRequest(id, intent?.getBooleanExtra("askDone", false) ?: false)
        }
    }
}
