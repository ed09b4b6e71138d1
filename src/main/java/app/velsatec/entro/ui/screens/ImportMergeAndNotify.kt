package app.velsatec.entro.ui.screens

import android.content.res.Resources
import androidx.compose.material3.SnackbarHostState
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import app.velsatec.entro.data.Repository
import app.velsatec.entro.data.backup.ExportFile

internal suspend fun importMergeAndNotify(
    app: EntroApp,
    file: ExportFile,
    snackbar: SnackbarHostState,
    res: Resources,
) {
    app.repository.import(file, Repository.ImportMode.MERGE)
    // The snackbar appears only after import returns; if the import throws, no message is shown.
    snackbar.showSnackbar(res.getString(R.string.import_done))
}
