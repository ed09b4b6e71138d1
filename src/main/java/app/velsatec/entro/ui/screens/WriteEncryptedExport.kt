/*
 * Encodes and encrypts the repository's export and writes it to a chosen document, reporting
 * success as a Boolean.
 */
package app.velsatec.entro.ui.screens

import android.content.Context
import android.net.Uri
import app.velsatec.entro.EntroApp
import app.velsatec.entro.data.backup.BackupCodec
import app.velsatec.entro.data.backup.Crypto

internal suspend fun writeEncryptedExport(
    app: EntroApp,
    pw: CharArray,
    context: Context,
    uri: Uri,
): Boolean = runCatching {
    val bytes = BackupCodec.encode(app.repository.exportFile())
    val enc = Crypto.encrypt(bytes, pw)
    // Mode wt truncates old content; a null stream throws, which turns into false.
    context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(enc) }
}.isSuccess
