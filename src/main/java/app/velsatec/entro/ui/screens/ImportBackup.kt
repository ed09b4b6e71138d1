package app.velsatec.entro.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.velsatec.entro.R
import app.velsatec.entro.data.backup.BackupCodec
import app.velsatec.entro.data.backup.Crypto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the picked file off the main thread and opens the dialog matching its format. A file
 *  that cannot be read is reported as a read failure. */
internal suspend fun importBackup(ctx: Context, uri: Uri, dialogState: MutableState<BackupDialog?>) {
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from the resolver throws here, so it is reported as a read failure
            // like any other exception.
            ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }.getOrNull()
    }
    val dialog = when {
        bytes == null -> BackupDialog.Error(R.string.import_read_failed)
        // Encrypted files are checked before decoding, because they can only be decoded once a
        // password is given.
        Crypto.isEncrypted(bytes) -> BackupDialog.ImportPassword(bytes)
        else -> runCatching { BackupDialog.ImportPreview(BackupCodec.decode(bytes)) }
            .getOrElse { errorFor(it) }
    }
    dialogState.value = dialog
}
