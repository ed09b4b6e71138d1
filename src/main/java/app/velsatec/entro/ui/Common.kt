/*
 * Shared UI helpers: text built from a deadline's subject or next due date, Context extensions
 * that start activities in a new task and absorb launch failures, and composables that keep a
 * date, a notification flag and a scrolled flag current. The two lifecycle composables seed
 * remembered state once, then refresh it each time the owner reaches RESUMED.
 */
package app.velsatec.entro.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.reminders.Notifier
import java.time.LocalDate

/**
 * Null when the deadline has no subject id or no listed subject matches it; with duplicate ids the
 * first match wins.
 */
fun subjectName(d: Deadline, subjects: List<Subject>): String? =
    d.subjectId?.let { id -> subjects.firstOrNull { it.id == id }?.name }

/**
 * A null nextDue means no further occurrence, so the finished message is shown.
 */
fun doneMessage(ctx: Context, nextDue: LocalDate?): String =
    if (nextDue != null) ctx.getString(R.string.done_next, Format.longDate(nextDue, ctx.resources))
    else ctx.getString(R.string.done_finished)

fun Context.openUrl(url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it; only a missing handler is
        // silenced, other exceptions still propagate.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    } catch (_: ActivityNotFoundException) { }
}

// Starts an Activity from the intent, trying the fallback if that fails.
// Returns whether either one started.
fun Context.startSafely(intent: Intent, fallback: Intent? = null): Boolean {
    return try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        if (fallback != null) {
            runCatching { startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
        } else {
            false
        }
    }
}

@Composable
fun rememberToday(): LocalDate {
    val owner = LocalLifecycleOwner.current
    val today = remember { mutableStateOf(LocalDate.now()) }
    LaunchedEffect(owner) {
        // Re-running on every resume moves the date forward when the app returns after midnight.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { today.value = LocalDate.now() }
    }
    return today.value
}

@Composable
fun rememberNotificationsOn(): Boolean {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val on = remember { mutableStateOf(Notifier.canPost(context)) }
    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            on.value = Notifier.canPost(context)
        }
    }
    return on.value
}

// True once the list is scrolled at all.
@Composable
fun rememberScrolled(state: LazyListState): State<Boolean> = remember(state) {
    // derivedStateOf notifies readers only when the result flips, not on each offset change.
    derivedStateOf { state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0 }
}
