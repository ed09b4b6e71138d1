/*
 * Writes a BackupCodec-encoded, unencrypted backup over the chosen document, returning false if
 * any step fails.
 */
package app.velsatec.entro.ui.screens

import android.content.Context
import android.net.Uri
import app.velsatec.entro.EntroApp
import app.velsatec.entro.data.backup.BackupCodec

internal suspend fun exportPlainOk(
    ctx: Context,
    uri: Uri,
    app: EntroApp,
): Boolean = runCatching {
    ctx.contentResolver.openOutputStream(uri, "wt")!!.use {
        it.write(BackupCodec.encode(app.repository.exportFile()))
    }
}.isSuccess
