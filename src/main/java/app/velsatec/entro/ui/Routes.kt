/*
 * Holds navigation route patterns and builders that fill them; each builder yields a path matching
 * its pattern, so detail(5, true) gives "deadline/5?done=true".
 */
package app.velsatec.entro.ui

import app.velsatec.entro.templates.Template

object Routes {
    const val TIMELINE = "timeline"
    const val UPCOMING = "upcoming"
    const val SUBJECTS = "subjects"
    const val HEALTH = "health"
    const val SETTINGS = "settings"

    const val DETAIL = "deadline/{id}?done={done}"   // ?done=true → ask to mark as done
    const val EDIT = "edit/{id}?template={template}&subject={subject}"
    const val SUBJECT = "subject/{id}"
    const val SUBJECT_EDIT = "subjectEdit/{id}?kind={kind}"

    fun detail(id: Long, askDone: Boolean = false) = "deadline/$id?done=$askDone"
    /**
     * A null template gives an empty template argument, so edit() returns
     * "edit/0?template=&subject=0".
     */
    fun edit(id: Long = 0L, template: Template? = null, subject: Long = 0L) =
        "edit/$id?template=${template?.id.orEmpty()}&subject=$subject"
    fun subject(id: Long) = "subject/$id"
    /**
     * With defaults this returns "subjectEdit/0?kind=".
     */
    fun subjectEdit(id: Long = 0L, kind: String = "") = "subjectEdit/$id?kind=$kind"

    const val ONBOARDING = "onboarding"

    const val SHOWCASE = "showcase"
}
