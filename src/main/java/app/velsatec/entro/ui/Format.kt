package app.velsatec.entro.ui

import android.content.res.Resources
import app.velsatec.entro.R
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Currency
import java.util.Locale

/**
 * Centralised, zoneless formatting for the UI.
 *
 * - No `getDefault()` calls; the locale comes from the `locale_tag` string resource
 *   of the passed [Resources].
 * - Pluralisation through [Resources.getQuantityString] — no inline plural logic.
 */
object Format {

    /**
     * Read on every call, nothing is cached.
     */
    fun locale(res: Resources): Locale =
        Locale.forLanguageTag(res.getString(R.string.locale_tag))

    private fun fmt(res: Resources, pattern: Int): DateTimeFormatter =
        DateTimeFormatter.ofPattern(res.getString(pattern), locale(res))

    fun longDate(d: LocalDate, res: Resources): String = fmt(res, R.string.format_long_date).format(d)
    fun shortDate(d: LocalDate, res: Resources): String = fmt(res, R.string.format_short_date).format(d)
    fun dayMonth(d: LocalDate, res: Resources): String = fmt(res, R.string.format_day_month).format(d)
    fun monthYear(ym: YearMonth, res: Resources, sentence: Boolean = false): String {
        val s = fmt(res, R.string.format_month_year).format(ym)
        // Capitalise the first letter unless the text is used inside a sentence.
        return if (sentence) s else s.replaceFirstChar { it.titlecase(locale(res)) }
    }

    /** Compact month form. Always capitalised; trailing dot trimmed. */
    fun monthShort(ym: YearMonth, res: Resources): String =
        fmt(res, R.string.format_month_short).format(ym).trimEnd('.')
            .replaceFirstChar { it.titlecase(locale(res)) }

    fun dateline(d: LocalDate, res: Resources): String = fmt(res, R.string.format_dateline).format(d)

    fun time(t: LocalTime, res: Resources): String = fmt(res, R.string.format_time).format(t)

    /** Zoneless relative label: "Today", "In 3 days", "2 days ago". Future-tense for +, past-tense for −. */
    fun relativeDays(due: LocalDate, today: LocalDate, res: Resources): String {
        // Positive when due lies after today, e.g. today on the 10th and due on the 13th gives 3.
        val days = ChronoUnit.DAYS.between(today, due).toInt()
        return when {
            days == 0 -> res.getString(R.string.rel_today)
            days == 1 -> res.getString(R.string.rel_tomorrow)
            days == -1 -> res.getString(R.string.rel_yesterday)
            // The count goes in twice, once to pick the plural form and once as the format
            // argument. Dates before yesterday fall to the else branch, negated so the count is
            // positive.
            days > 1 -> res.getQuantityString(R.plurals.rel_in_days, days, days)
            else -> res.getQuantityString(R.plurals.rel_days_ago, -days, -days)
        }
    }

    /** Cents → euro currency string in the resource locale. */
    fun amount(cents: Long, res: Resources): String {
        val nf = NumberFormat.getCurrencyInstance(locale(res))
        // Always euros; the locale only decides symbol placement and separators.
        nf.currency = Currency.getInstance("EUR")
        return nf.format(cents / 100.0)
    }

    /**
     * Parsed amount in cents from a user-typed string; '€' and spaces are ignored.
     *  - presence of both ',' and '.': '.' is the grouping separator, ',' the decimal mark
     *  - otherwise ',' is treated as the decimal mark like '.'
     * Returns null for empty, unparsable or negative input.
     */
    fun parseAmount(s: String): Long? {
        val cleaned = s.trim().replace("€", "").replace(" ", "")
        if (cleaned.isEmpty()) return null
        val normalized = when {
            ',' in cleaned && '.' in cleaned -> cleaned.replace(".", "").replace(',', '.')
            else -> cleaned.replace(',', '.')
        }
        val value = normalized.toBigDecimalOrNull() ?: return null
        // Digits past the second decimal are dropped, not rounded: "1.999" gives 199. The sign
        // check runs after scaling, so "-0.001" becomes 0 and is accepted.
        val cents = value.movePointRight(2).toLong()
        return cents.takeIf { it >= 0 }
    }

    /** Cents → plain number with two decimals for the amount input. No grouping so re-parsing is deterministic. */
    fun amountInput(cents: Long?, res: Resources): String {
        // Null is shown as an empty field.
        if (cents == null) return ""
        val nf = NumberFormat.getNumberInstance(locale(res))
        nf.minimumFractionDigits = 2
        nf.maximumFractionDigits = 2
        // Grouping stays off so the output re-parses exactly: "1234.56" gives 123456, while a
        // grouped "1,234.56" would come back as 123 cents.
        nf.isGroupingUsed = false
        return nf.format(cents / 100.0)
    }
}
