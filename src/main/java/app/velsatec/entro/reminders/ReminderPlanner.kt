package app.velsatec.entro.reminders

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The pure heart of the reminder system: deadlines in, the next alarm out.
 *
 * No Android, no clock reads, no I/O — every function is `(state, timestamps) -> result`,
 * so the whole "next alarm" logic is trivially testable.
 */
object ReminderPlanner {

    /** If several reminders fall within this many ms, they surface as one summary. */
    const val BATCH_WINDOW_MS: Long = 10 * 60_000L

    /** A reminder more than this late on screen-on shows as "reminder pending". */
    const val LATE_AFTER_MS: Long = 60 * 60_000L

    /**
     * When this reminder should fire on its day: [defaultTime], except that the due-day
     * reminder (`lead == 0`) fires one hour before [dueTime] when the user picked one,
     * that hour is earlier than [defaultTime], and [dueTime] is not before 01:00.
     */
    fun fireTime(defaultTime: LocalTime, dueTime: LocalTime?, lead: Int): LocalTime =
        if (lead == 0 && dueTime != null && dueTime.minusHours(1L) < defaultTime && dueTime.hour >= 1) {
            // With default 09:00 and due 09:30 this gives 08:30. The hour >= 1 check stops 00:30
            // from wrapping back to 23:30.
            dueTime.minusHours(1L)
        } else {
            defaultTime
        }

    /**
     * Every reminder for [items], sorted by fire time, each fired at [fireTime] in [zone].
     * Archived deadlines contribute nothing; a reminder whose fire time precedes the last
     * edit of its deadline is dropped.
     *
     * [snoozes] (`deadlineId:due-epoch-day` → epoch millis, see [snoozeKey]) add one extra
     * reminder for that deadline and due date at the snoozed instant.
     */
    fun plan(
        items: List<ReminderInput>,
        defaultTime: LocalTime,
        zone: ZoneId,
        snoozes: Map<String, Long> = emptyMap(),
    ): List<PlannedReminder> =
        buildList {
            for (d in items) {
                // This also skips any snooze stored for an archived deadline.
                if (d.archived) continue
                for (daysBefore in d.leads) {
                    // A wall time that falls in a daylight-saving gap is moved later by the gap's
                    // length when zoned.
                    val fireAt = d.due.minusDays(daysBefore.toLong())
                        .atTime(fireTime(defaultTime, d.dueTime, daysBefore))
                        .atZone(zone).toInstant().toEpochMilli()
                    // Reminders timed before the last edit are dropped so saving a deadline never
                    // fires its already-past leads; equal counts as kept.
                    if (fireAt >= d.updatedAt) {
                        add(PlannedReminder(d.deadlineId, d.due, daysBefore, fireAt))
                    }
                }
                // A lead of -1 marks a snooze.
                snoozes[snoozeKey(d.deadlineId, d.due)]?.let { snoozedUntil ->
                    add(PlannedReminder(d.deadlineId, d.due, PlannedReminder.SNOOZE, snoozedUntil))
                }
            }
        }.sortedBy { it.fireAt }

    /** What is still owed: [planned] minus anything already shown ([fired] ledger). */
    fun pending(planned: List<PlannedReminder>, fired: Set<String>): List<PlannedReminder> =
        planned.filter { it.key !in fired }

    /**
     * The ONE alarm to arm now: the earliest pending reminder, never in the past.
     * null = nothing to remind of.
     */
    fun nextAlarm(pending: List<PlannedReminder>, now: Long): Long? =
        pending.minOfOrNull { it.fireAt }?.coerceAtLeast(now)

    /**
     * When the alarm fires at [now]: every pending reminder within [BATCH_WINDOW_MS], kept
     * to the LATEST lead per deadline, sorted due-date-first. [consumed] is everything the
     * alarm swept — INCLUDING the superseded leads that were deliberately not shown.
     */
    fun dueNow(pending: List<PlannedReminder>, now: Long): Batch {
        // Overdue reminders pass too, since only an upper bound applies; at 09:00 this sweeps
        // everything up to 09:10, however old.
        val firing = pending.filter { it.fireAt <= now + BATCH_WINDOW_MS }
        // Newest reminder per deadline wins: the most-actionable lead carries the notification.
        val kept = firing.groupBy { it.deadlineId }
            .map { (_, group) -> group.maxBy { r -> r.fireAt } }
            .sortedBy { it.due }
        // Superseded leads go into consumed as well; left pending, their past fireAt would make
        // nextAlarm coerce to now and fire again at once.
        return Batch(show = kept, consumed = firing.mapTo(mutableSetOf()) { it.key })
    }

    /** A reminder on screen-on should read "reminder pending" rather than look like it fired then. */
    fun isLate(r: PlannedReminder, now: Long): Boolean = now - r.fireAt > LATE_AFTER_MS

    /** The snooze key for a deadline and due date: `deadlineId:due-epoch-day`. */
    fun snoozeKey(deadlineId: Long, due: LocalDate): String = "$deadlineId:${due.toEpochDay()}"

    /** [dueNow]'s result: what to surface, and what the alarm consumed. */
    data class Batch(val show: List<PlannedReminder>, val consumed: Set<String>)

    /**
     * Dedup pruning: drop ledger entries whose reminder no longer exists in [planned],
     * so shifting a due date re-arms its reminders instead of leaving stale entries.
     */
    fun prune(fired: Set<String>, planned: List<PlannedReminder>): Set<String> {
        val live = planned.mapTo(mutableSetOf()) { it.key }
        /**
         * Entries whose reminder was dropped, archived or moved are removed here, so a re-planned
         * reminder can fire again.
         */
        return fired.filterTo(mutableSetOf()) { it in live }
    }
}
