package app.velsatec.entro.ui.components

import app.velsatec.entro.templates.Category

/** A dot on the ribbon: its category and whether it is overdue. */
data class RibbonDot(
    val category: Category,
    val overdue: Boolean,
)
