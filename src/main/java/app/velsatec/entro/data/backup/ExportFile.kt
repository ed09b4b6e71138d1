package app.velsatec.entro.data.backup

import kotlinx.serialization.Serializable

/**
 * Entro's own interchange document: a magic format string, an integer version,
 * and the exported subjects, deadlines and history.
 */
@Serializable
data class ExportFile(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val exportedAt: String,
    val app: String = "Entro",

    val subjects: List<SubjectDto> = emptyList(),
    val deadlines: List<DeadlineDto> = emptyList(),
    val history: List<OccurrenceDto> = emptyList(),
) {
    /**
     * VERSION here is the document version, separate from Crypto.VERSION, which covers only the
     * encrypted container.
     */
    companion object {
        const val FORMAT = "app.velsatec.entro.backup"
        const val VERSION = 1
    }
}
