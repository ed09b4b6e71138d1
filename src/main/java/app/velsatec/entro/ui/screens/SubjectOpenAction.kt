package app.velsatec.entro.ui.screens

import app.velsatec.entro.data.db.Subject

/** Opens a subject by id. */
internal class SubjectOpenAction(
    private val onOpen: (Long) -> Unit,
    private val s: Subject,
) : () -> Unit {
    /**
     * Only the subject's id reaches the callback.
     */
    override fun invoke() = onOpen(s.id)
}
