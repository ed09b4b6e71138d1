package app.velsatec.entro.ui.screens

import androidx.compose.runtime.MutableState

import app.velsatec.entro.EntroApp
import app.velsatec.entro.data.db.Subject

/** Deletes the subject being edited, if it is loaded, then reports back. */
private suspend fun deleteEditedSubject(
    original: MutableState<Subject?>,
    app: EntroApp,
    onDeleted: () -> Unit,
) {
    original.value?.let { app.repository.deleteSubject(it) }
    // Runs even when no subject was loaded and nothing was deleted.
    onDeleted()
}
