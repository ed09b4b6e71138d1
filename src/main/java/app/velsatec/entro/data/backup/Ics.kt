package app.velsatec.entro.data.backup

import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.rules.RecurrenceUnit
import app.velsatec.entro.templates.DueMode
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Writes non-archived deadlines as one all-day VEVENT each (DTSTART VALUE=DATE).
 * Each notify-ahead lead becomes a VALARM; user-defined recurrences map onto RRULE.
 */
object Ics {
    private val DATE: DateTimeFormatter = DateTimeFormatter.BASIC_ISO_DATE // yyyyMMdd
    private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")

    fun export(
        deadlines: List<Deadline>,
        titleFor: (Deadline) -> String,
        descriptionFor: (Deadline) -> String,
        nowUtc: LocalDateTime,
    ): String = buildString {
        line("BEGIN:VCALENDAR")
        line("VERSION:2.0")
        line("PRODID:-//ExampleVendor//Entro//EN")
        line("CALSCALE:GREGORIAN")
        deadlines.filterNot { it.archived }.forEach { d ->
            line("BEGIN:VEVENT")
            // The same id and createdAt give the same UID on every export.
            line("UID:entro-${d.id}-${d.createdAt}@vendor.example")
            // atOffset labels nowUtc as UTC without converting it, so the caller must pass UTC.
            line("DTSTAMP:${STAMP.format(nowUtc.atOffset(ZoneOffset.UTC))}")
            line("DTSTART;VALUE=DATE:${DATE.format(d.dueDate)}")
            // All-day end date is exclusive: the day after the due date.
            line(
                "DTEND;VALUE=DATE:" +
                    DATE.format(d.dueDate.plusDays(1)),
            )
            line("SUMMARY:${escape(titleFor(d))}")
            val desc = descriptionFor(d)
            if (desc.isNotBlank()) line("DESCRIPTION:${escape(desc)}")
            // RRULE only for the user-defined recurrence.
            val rrule = d.recurrence?.takeIf { d.templateRef.mode == DueMode.USER }
            rrule?.let {
                val freq = when (it.unit) {
                    RecurrenceUnit.DAYS -> "DAILY"
                    RecurrenceUnit.WEEKS -> "WEEKLY"
                    RecurrenceUnit.MONTHS -> "MONTHLY"
                    RecurrenceUnit.YEARS -> "YEARLY"
                }
                line("RRULE:FREQ=$freq;INTERVAL=${it.every}")
            }
            // An empty leads list writes no alarms.
            d.leads.forEach { lead ->
                line("BEGIN:VALARM")
                line("ACTION:DISPLAY")
                // TRIGGER is relative to the all-day event's 00:00 start:
                // lead 0 → 09:00 on the due date (PT9H); lead n → 09:00,
                // n days before the due date (-P(n-1)DT15H).
                line("DESCRIPTION:${escape(titleFor(d))}")
                line("TRIGGER:${trigger(lead)}")
                line("END:VALARM")
            }
            line("END:VEVENT")
        }
        line("END:VCALENDAR")
    }

    /**
     * RFC 5545 VALARM TRIGGER for an all-day event (start = due date 00:00):
     * lead 0 → due-day 9 a.m. = PT9H; lead 1 → the day before, 9 a.m. = -PT15H;
     * lead n → n days before, 9 a.m. = -P(n-1)DT15H (24h − 9h = 15h back per day).
     */
    fun trigger(lead: Int): String = when {
        lead == 0 -> "PT9H"
        lead == 1 -> "-PT15H"
        else -> "-P${lead - 1}DT15H"
    }

    private fun StringBuilder.line(prop: String) {
        // Folding happens before the CRLF is appended, so the terminator never counts toward the
        // 75 octets.
        append(fold(prop)).append("\r\n")
    }

    /**
     * Backslashes are escaped first so the ones added for ';' and ',' aren't doubled. "\r\n" is
     * replaced before "\n" so a CRLF becomes one "\n" with no stray CR.
     */
    fun escape(v: String): String = v.replace("\\", "\\\\").replace(";", "\\;")
        .replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    /** RFC 5545 line folding at ≤75 octets, continuation lines space-prefixed. */
    fun fold(line: String): String {
        if (line.toByteArray(Charsets.UTF_8).size <= 75) return line
        val out = StringBuilder()
        var budget = 75
        var bytes = 0
        var i = 0
        while (i < line.length) {
            val cp = line.codePointAt(i)
            val chunk = String(Character.toChars(cp))
            val n = chunk.toByteArray(Charsets.UTF_8).size
            // A continuation line's leading space counts toward the 75 octets, so later lines get
            // 74. The split falls between code points, so a multi-byte UTF-8 character or
            // surrogate pair is never cut.
            if (bytes + n > budget) {
                out.append("\r\n "); bytes = 0; budget = 74
            }
            out.append(chunk); bytes += n; i += Character.charCount(cp)
        }
        return out.toString()
    }
}
