/*
 * Runs the ICS export on the IO dispatcher, then shows a snackbar with either the saved message or
 * the write-failed message.
 */
package app.velsatec.entro.ui.screens

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportIcsSave(
    snackbar: SnackbarHostState,
    r: Resources,
    app: EntroApp,
    ctx: Context,
    uri: Uri,
) {
    val ok = withContext(Dispatchers.IO) { exportIcsOk(app, ctx, uri) }
    // A failed calendar export shows the same backup_write_failed string as backups.
    snackbar.showSnackbar(r.getString(if (ok) R.string.ics_saved else R.string.backup_write_failed))
}
