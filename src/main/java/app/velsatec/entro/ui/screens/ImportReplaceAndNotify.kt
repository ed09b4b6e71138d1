/*
 * Replaces stored data with the file from a confirm-replace dialog, then shows the done message.
 */
package app.velsatec.entro.ui.screens

import android.content.res.Resources
import androidx.compose.material3.SnackbarHostState
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import app.velsatec.entro.data.Repository

internal suspend fun importReplaceAndNotify(
    app: EntroApp,
    dialog: BackupDialog,
    snackbar: SnackbarHostState,
    res: Resources,
) {
    // Any other dialog type throws here, before the import runs, and nothing is shown.
    val file = (dialog as BackupDialog.ConfirmReplace).file
    app.repository.import(file, Repository.ImportMode.REPLACE)
    snackbar.showSnackbar(res.getString(R.string.import_done))
}
