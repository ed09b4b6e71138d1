package app.velsatec.entro.templates

import app.velsatec.entro.rules.Boiler
import app.velsatec.entro.rules.Bollo
import app.velsatec.entro.rules.Documents
import app.velsatec.entro.rules.RcAuto
import app.velsatec.entro.rules.Recurrence
import app.velsatec.entro.rules.Revisione
import java.time.LocalDate
import java.time.YearMonth

/**
 * Recurring / periodic items — pure and testable, no clock reads.
 *
 * When the user marks an occurrence done, [next] decides what the instance
 * becomes:
 *
 *  - `revisione`            — next test after the completion date.
 *  - `bollo`                — re-anchored to the *next period deadline*.
 *  - `rc_auto`              — annual policy renewal, re-anchored to the old expiry.
 *  - `caldaia`              — interval years grow from the **completion** date.
 *  - `tagliando`            — maintenance months grow from the **completion** date.
 *
 * The document templates (patente, carta d'identità, passaporto, tessera
 * sanitaria) return [Roll.AskNewDate]: their next date depends on the renewed
 * document, so [next] only suggests one. The suggestion is derived from the
 * birth date when known, otherwise it is ten years after completion; the
 * tessera sanitaria suggests six years after the current due date.
 *
 * Any other template rolls by its [Recurrence], or finishes without one.
 */
object Rolling {

    /**
     * Pure: every date comes from the arguments. The returned params are a new map built with
     * plus, and the input map is left untouched. Only the generic branch reads anchor.
     */
    fun next(
        template: Template,
        params: Map<String, String>,
        due: LocalDate,
        anchor: LocalDate,
        recurrence: Recurrence?,
        completedOn: LocalDate,
    ): Roll = when (template) {
        // revisione: next test after completion; records the test month.
        Template.REVISIONE -> Roll.Next(
            due = Revisione.afterDone(TemplateRules.vehicle(params), completedOn),
            params = params + (Params.LAST to YearMonth.from(completedOn).toString()),
        )

        // bollo: re-anchored to the next expiry's payment deadline; without a stored month, the one before due.
        Template.BOLLO -> {
            // A missing month falls back to the month before due, but a malformed stored month
            // throws. For example, a due date of 2025-03-31 with no month gives expiry 2025-02.
            val expiry = params[Params.EXPIRY_MONTH]?.let(YearMonth::parse)
                ?: YearMonth.from(due).minusMonths(1)
            // Storing nextExpiry means the next roll starts from it instead of guessing from due
            // again.
            val nextExpiry = Bollo.nextExpiry(expiry)
            Roll.Next(
                due = Bollo.paymentDeadline(nextExpiry),
                params = params + (Params.EXPIRY_MONTH to nextExpiry.toString()),
            )
        }

        // rc auto: annual policy renewal, re-anchored to the old expiry.
        Template.RC_AUTO ->
            Roll.Next(due = RcAuto.nextExpiry(due), params = params)

        // caldaia: interval years from completedOn.
        Template.CALDAIA -> Roll.Next(
            due = Boiler.next(completedOn, TemplateRules.boilerYears(params)),
            params = params + (Params.LAST_DATE to completedOn.toString()),
        )

        // tagliando: interval months from completedOn.
        Template.TAGLIANDO -> Roll.Next(
            due = completedOn.plusMonths(TemplateRules.serviceMonths(params).toLong()),
            params = params + (Params.LAST_DATE to completedOn.toString()),
        )

        // patente: suggest the next expiry from licence group and birth date, then ask.
        Template.PATENTE -> {
            // A malformed birth date counts as unknown, so the ten-year suggestion applies.
            val birth = params[Params.BIRTH]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // A missing or unrecognised group falls back to AB.
            val group = params[Params.GROUP]
                ?.let { runCatching { Documents.LicenceGroup.valueOf(it) }.getOrNull() }
                ?: Documents.LicenceGroup.AB
            Roll.AskNewDate(
                suggested = birth?.let { Documents.licenceNextExpiry(group, it, completedOn) }
                    ?: completedOn.plusYears(10),
            )
        }

        // carta d'identità: the suggestion depends on the birth date.
        Template.CARTA_IDENTITA -> {
            val birth = params[Params.BIRTH]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            Roll.AskNewDate(
                suggested = birth?.let { Documents.identityCardExpiry(birth, completedOn) }
                    ?: completedOn.plusYears(10),
            )
        }

        // passaporto: the suggestion depends on the birth date.
        Template.PASSAPORTO -> {
            val birth = params[Params.BIRTH]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            Roll.AskNewDate(
                suggested = birth?.let { Documents.passportExpiry(birth, completedOn) }
                    ?: completedOn.plusYears(10),
            )
        }

        // tessera sanitaria: 6 years from the current due date, not from today.
        Template.TESSERA_SANITARIA ->
            Roll.AskNewDate(suggested = due.plusYears(Documents.HEALTH_CARD_YEARS.toLong()))

        // generic: a plain recurrence rolls forward; without a recurrence the item ends.
        else -> when (val r = recurrence) {
            // Only the passed recurrence counts: a template's defaultRecurrence is not consulted
            // here, so null always finishes the item.
            null -> Roll.Finish
            else -> Roll.Next(due = r.nextAfter(anchor, due), params = params)
        }
    }
}
