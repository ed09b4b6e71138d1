/*
 * Writes an encrypted backup to the chosen document off the main thread, then wipes the password,
 * closes the backup dialog, records the save through saved(app) only when the write worked, and
 * reports the outcome in a snackbar.
 */
package app.velsatec.entro.ui.screens

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportEncryptedSave(
    pw: CharArray,
    snackbar: SnackbarHostState,
    r: Resources,
    app: EntroApp,
    ctx: Context,
    uri: Uri,
    backupDialog: MutableState<BackupDialog?>,
) {
    val ok = withContext(Dispatchers.IO) { writeEncryptedExport(app, pw, ctx, uri) }
    // Wipe the password from memory once the export is done
    pw.fill(' ')
    // The dialog is closed after both success and failure.
    backupDialog.value = null
    if (ok) saved(app)
    snackbar.showSnackbar(r.getString(if (ok) R.string.backup_saved else R.string.backup_write_failed))
}
