/*
 * Writes a plain export to the picked uri on the IO dispatcher, then shows a snackbar saying
 * whether the write succeeded or failed.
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

internal suspend fun exportPlainResult(
    snackbar: SnackbarHostState,
    res: Resources,
    ctx: Context,
    uri: Uri,
    app: EntroApp,
) {
    val ok = withContext(Dispatchers.IO) { exportPlainOk(ctx, uri, app) }
    // saved(app) runs only after a successful write. The snackbar is shown either way.
    if (ok) saved(app)
    snackbar.showSnackbar(res.getString(if (ok) R.string.backup_saved else R.string.backup_write_failed))
}
