/*
 * Removes a deadline, leaves the screen, and restores the removed record if the snackbar action is
 * tapped.
 */
package app.velsatec.entro.ui.screens

import android.content.res.Resources
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline

// Delete with an undo snackbar; navigates back before showing it.
internal suspend fun deleteDeadlineWithUndo(
    app: EntroApp,
    d: Deadline,
    onBack: () -> Unit,
    snackbar: SnackbarHostState,
    res: Resources,
) {
    // A null result from delete returns early: no navigation, no snackbar.
    val deleted = app.repository.delete(d.id) ?: return
    onBack()
    val result = snackbar.showSnackbar(
        message = res.getString(R.string.deleted, d.title),
        actionLabel = res.getString(R.string.undo),
        duration = SnackbarDuration.Long,
    )
    // Restores the value delete returned rather than d; dismissal or timeout keeps the deletion.
    if (result == SnackbarResult.ActionPerformed) app.repository.restore(deleted)
}
