/*
 * Maps each Template to the string resource IDs for its title, description and optional rule text,
 * and turns a Recurrence into a localized label. RECURRENCE_OPTIONS holds the fixed repeat
 * choices, and recurrenceLabel can label each of them, including the null entry. The functions
 * only pick resource IDs, so callers still resolve them against Resources.
 */
package app.velsatec.entro.ui.screens

import android.content.res.Resources
import app.velsatec.entro.R
import app.velsatec.entro.rules.Recurrence
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.Template

/** The fixed recurrence choices, starting with "does not repeat" (null). */
val RECURRENCE_OPTIONS: List<Recurrence?> = listOf(
    null,
    Recurrence(RecurrenceUnit.WEEKS, 1),
    Recurrence(RecurrenceUnit.MONTHS, 1),
    Recurrence(RecurrenceUnit.MONTHS, 2),
    Recurrence(RecurrenceUnit.MONTHS, 3),
    Recurrence(RecurrenceUnit.MONTHS, 6),
    Recurrence(RecurrenceUnit.YEARS, 1),
    Recurrence(RecurrenceUnit.YEARS, 2),
)

/**
 * The when has no else branch, so adding a Template constant will not compile until it gets a
 * title here. The same holds for templateDescription.
 */
fun templateTitle(t: Template): Int = when (t) {
    Template.REVISIONE -> R.string.tpl_revisione
    Template.BOLLO -> R.string.tpl_bollo
    Template.RC_AUTO -> R.string.tpl_rc_auto
    Template.TAGLIANDO -> R.string.tpl_tagliando
    Template.PATENTE -> R.string.tpl_patente
    Template.CARTA_IDENTITA -> R.string.tpl_carta_identita
    Template.PASSAPORTO -> R.string.tpl_passaporto
    Template.TESSERA_SANITARIA -> R.string.tpl_tessera_sanitaria
    Template.CALDAIA -> R.string.tpl_caldaia
    Template.SUBSCRIPTION -> R.string.tpl_subscription
    Template.BILL -> R.string.tpl_bill
    Template.WARRANTY -> R.string.tpl_warranty
    Template.CHECKUP -> R.string.tpl_checkup
    Template.BLANK -> R.string.tpl_blank
}

fun templateDescription(t: Template): Int = when (t) {
    Template.REVISIONE -> R.string.tpl_revisione_desc
    Template.BOLLO -> R.string.tpl_bollo_desc
    Template.RC_AUTO -> R.string.tpl_rc_auto_desc
    Template.TAGLIANDO -> R.string.tpl_tagliando_desc
    Template.PATENTE -> R.string.tpl_patente_desc
    Template.CARTA_IDENTITA -> R.string.tpl_carta_identita_desc
    Template.PASSAPORTO -> R.string.tpl_passaporto_desc
    Template.TESSERA_SANITARIA -> R.string.tpl_tessera_sanitaria_desc
    Template.CALDAIA -> R.string.tpl_caldaia_desc
    Template.SUBSCRIPTION -> R.string.tpl_subscription_desc
    Template.BILL -> R.string.tpl_bill_desc
    Template.WARRANTY -> R.string.tpl_warranty_desc
    Template.CHECKUP -> R.string.tpl_checkup_desc
    Template.BLANK -> R.string.tpl_blank_desc
}

/**
 * String resource describing this template's reminder rule, or null for templates without a
 * distinct rule.
 */
fun templateRule(t: Template): Int? = when (t) {
    // Unlike the title and description maps, this one ends in an else branch. A new Template
    // therefore compiles and silently gets null (no rule) unless it is added here.
    Template.REVISIONE -> R.string.rule_revisione
    Template.BOLLO -> R.string.rule_bollo
    Template.RC_AUTO -> R.string.rule_rc_auto
    Template.TAGLIANDO -> R.string.rule_tagliando
    Template.PATENTE -> R.string.rule_patente
    Template.CARTA_IDENTITA -> R.string.rule_carta_identita
    Template.PASSAPORTO -> R.string.rule_passaporto
    Template.TESSERA_SANITARIA -> R.string.rule_tessera_sanitaria
    Template.CALDAIA -> R.string.rule_caldaia
    else -> null
}

/** Human label for a recurrence, or the "does not repeat" label for null. */
fun recurrenceLabel(r: Recurrence?, res: Resources): String = when {
    // getQuantityString uses r.every twice: once to choose the plural form and once as the format
    // argument. For example, Recurrence(MONTHS, 3) picks the repeat_months form for 3 and inserts
    // 3 into it. Any unit other than DAYS, WEEKS or MONTHS falls through to the years plurals.
    r == null -> res.getString(R.string.repeat_none)
    r.unit == RecurrenceUnit.DAYS -> res.getQuantityString(R.plurals.repeat_days, r.every, r.every)
    r.unit == RecurrenceUnit.WEEKS -> res.getQuantityString(R.plurals.repeat_weeks, r.every, r.every)
    r.unit == RecurrenceUnit.MONTHS -> res.getQuantityString(R.plurals.repeat_months, r.every, r.every)
    else -> res.getQuantityString(R.plurals.repeat_years, r.every, r.every)
}
