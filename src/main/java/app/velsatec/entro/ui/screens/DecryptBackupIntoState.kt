/*
 * Decrypts on the default dispatcher, then stores the resulting dialog in Compose state.
 */
package app.velsatec.entro.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptBackupIntoState(
    dialog: BackupDialog,
    pw: CharArray,
    state: MutableState<BackupDialog?>,
) {
    val result = withContext(Dispatchers.Default) { decryptBackup(dialog, pw) }
    // Runs after withContext returns, on the caller's context.
    state.value = result
}
