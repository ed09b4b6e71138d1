/*
 * Decrypts the dialog's backup and returns the next dialog: an import preview, the password dialog
 * flagged wrong, or an error.
 */
package app.velsatec.entro.ui.screens

import app.velsatec.entro.data.backup.BackupCodec
import app.velsatec.entro.data.backup.Crypto

internal fun decryptBackup(dialog: BackupDialog, pw: CharArray): BackupDialog {
    return try {
        val encrypted = (dialog as BackupDialog.ImportPassword).bytes
        val plain = Crypto.decrypt(encrypted, pw)
        BackupDialog.ImportPreview(BackupCodec.decode(plain))
    } catch (e: Crypto.WrongPassword) {
        // Keep the same encrypted bytes, only flag the wrong password
        (dialog as BackupDialog.ImportPassword).copy(wrong = true)
    } catch (e: Exception) {
        errorFor(e)
    } finally {
        // Runs on every outcome, so the password array is blanked for the caller.
        pw.fill(' ')
    }
}
