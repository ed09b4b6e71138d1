package app.velsatec.entro.ui.screens

import app.velsatec.entro.data.backup.ExportFile

// The dialogs of the backup screen.
internal sealed interface BackupDialog {
    /** Asks for the password of an export. */
    data object ExportPassword : BackupDialog

    /**
     * As a data object it is one shared instance with no fields, so any two values of it are equal
     * and its toString is its name.
     */
    data object PlainWarning : BackupDialog

    /** Import -> enter the archive password. [wrong] flags a rejected attempt. */
    data class ImportPassword(val bytes: ByteArray, val wrong: Boolean = false) : BackupDialog

    /** Work in progress, with its message. */
    data class Working(val text: Int) : BackupDialog

    /** Preview of a file to import. */
    data class ImportPreview(val file: ExportFile) : BackupDialog

    /** Confirm replacing the current data with [file]. */
    data class ConfirmReplace(val file: ExportFile) : BackupDialog

    /** An error, with its message. */
    data class Error(val text: Int) : BackupDialog
}
