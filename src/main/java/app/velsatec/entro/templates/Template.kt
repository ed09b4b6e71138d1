package app.velsatec.entro.templates

import app.velsatec.entro.rules.Documents
import app.velsatec.entro.rules.RcAuto
import app.velsatec.entro.rules.Recurrence
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.rules.RuleSource

/**
 * The fixed catalogue of add-item templates. Each template declares its
 * `category`, how it produces its due date ([mode]), the rule [sources] it
 * cites, its grace days, the extra lead days it adds to notifications, and,
 * for the generic templates, a default recurrence.
 *
 * @property id          the stable template identifier.
 * @property italian     `true` for the Italian law pack, `false` for the generic templates.
 * @property graceDays   the grace period in days.
 * @property extraLeadDays any additional lead days this template adds.
 * @property defaultRecurrence the recurrence a generic template starts from; `null` when none applies.
 */
enum class Template(
    val id: String,
    val category: Category,
    val mode: DueMode,
    val italian: Boolean,
    val sources: List<RuleSource> = emptyList(),
    val graceDays: Int = 0,
    val extraLeadDays: List<Int> = emptyList(),
    val defaultRecurrence: Recurrence? = null,
) {
    // -- Italian verticals (tagliando is a non-Italian vehicle template) ----------------
    REVISIONE("revisione", Category.VEHICLES, DueMode.COMPUTE, italian = true,
        sources = listOf(RuleSource.CdsArt80, RuleSource.MitRevisione)),
    BOLLO("bollo", Category.VEHICLES, DueMode.COMPUTE, italian = true,
        sources = listOf(RuleSource.BolloLazio, RuleSource.BolloPiemonte)),
    /**
     * PRINTED: the date is read from the policy, and 15 grace days apply after it.
     */
    RC_AUTO("rc_auto", Category.VEHICLES, DueMode.PRINTED, italian = true,
        sources = listOf(RuleSource.RcNormattiva), graceDays = RcAuto.GRACE_DAYS),
    /**
     * Flagged non-Italian, so it appears in generic despite being a VEHICLES template with a
     * computed date.
     */
    TAGLIANDO("tagliando", Category.VEHICLES, DueMode.COMPUTE, italian = false),
    PATENTE("patente", Category.DOCUMENTS, DueMode.PRINTED, italian = true,
        sources = listOf(RuleSource.CdsArt126)),
    /**
     * Adds a 90-day notification lead on top of the usual ones.
     */
    CARTA_IDENTITA("carta_identita", Category.DOCUMENTS, DueMode.PRINTED, italian = true,
        sources = listOf(RuleSource.CieInterno), extraLeadDays = listOf(90)),
    /**
     * Adds a 180-day notification lead, twice the identity card's.
     */
    PASSAPORTO("passaporto", Category.DOCUMENTS, DueMode.PRINTED, italian = true,
        sources = listOf(RuleSource.Passaporto), extraLeadDays = listOf(Documents.PASSPORT_EXTRA_LEAD_DAYS)),
    TESSERA_SANITARIA("tessera_sanitaria", Category.DOCUMENTS, DueMode.PRINTED, italian = true,
        sources = listOf(RuleSource.TesseraSanitaria)),
    /**
     * A HOME template that still belongs to the Italian pack and computes its date.
     */
    CALDAIA("caldaia", Category.HOME, DueMode.COMPUTE, italian = true,
        sources = listOf(RuleSource.Dpr74)),

    // -- Generic templates ---------------------------------------------------------------
    SUBSCRIPTION("subscription", Category.SUBSCRIPTIONS, DueMode.USER,
        italian = false, defaultRecurrence = Recurrence(RecurrenceUnit.MONTHS, 1)),
    /**
     * Defaults to every two months, whereas subscriptions default to monthly.
     */
    BILL("bill", Category.BILLS, DueMode.USER,
        italian = false, defaultRecurrence = Recurrence(RecurrenceUnit.MONTHS, 2)),
    /**
     * No default recurrence, so without a chosen one Rolling finishes it after one occurrence.
     */
    WARRANTY("warranty", Category.WARRANTIES, DueMode.USER, italian = false),
    CHECKUP("checkup", Category.HEALTH, DueMode.USER,
        italian = false, defaultRecurrence = Recurrence(RecurrenceUnit.YEARS, 1)),

    // -- Catch-all ---------------------------------------------------------------------------
    BLANK("blank", Category.OTHER, DueMode.USER, italian = false);

    /**
     * Ids must stay stable: an id that no longer exists resolves to BLANK, not an error. Both
     * lists are refiltered on each read, in declaration order.
     */
    companion object {
        /** The template with [id], or [BLANK] when none matches. */
        fun byId(id: String): Template = entries.firstOrNull { it.id == id } ?: BLANK

        /** The templates of the Italian pack. */
        val italianPack: List<Template> get() = entries.filter { it.italian }

        /** The generic templates. */
        val generic: List<Template> get() = entries.filter { !it.italian }
    }
}
