/*
 * Turns fired reminders into Android notifications on one high-importance channel, each opening
 * MainActivity on tap and carrying Done and snooze actions. post checks that posting is allowed,
 * makes sure the channel exists, and builds one notification per reminder whose deadline resolves.
 * When more than three reminders arrive, it puts them in a shared group and adds an inbox-style
 * summary. Tap intents come from openDetail and action intents from doneAction or broadcast, each
 * with a request code derived from the deadline id. Every post goes through notify, which checks
 * the runtime permission again.
 */
package app.velsatec.entro.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.velsatec.entro.MainActivity
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject
import app.velsatec.entro.templates.DueMode
import app.velsatec.entro.templates.Template
import app.velsatec.entro.ui.Format
import java.time.LocalDate

/**
 * Builds and posts the reminder notifications.
 *
 * - One channel, "Reminders" (IMPORTANCE_HIGH). All notifications use
 *   `@color/notification_accent` and the small icon `ic_stat_entro`.
 * - 1–3 reminders → one notification each. 4+ → grouped, with an
 *   [NotificationCompat.InboxStyle] summary.
 * - Tapping opens the deadline's detail via the `deadlineId` extra.
 * - Action **Done** marks as Done, or for printed deadlines opens the detail to
 *   ask first. Action **Remind me tomorrow** snoozes.
 */
object Notifier {

    /**
     * Shared by createChannels and every builder, so the channel must be created under this id
     * before anything is posted.
     */
    const val CHANNEL_REMINDERS = "reminders"

    /** Extras carried on the tap intent so MainActivity can open the right screen. */
    const val EXTRA_DEADLINE = "deadlineId"
    /**
     * Put on the intent only when askDone is true, so its absence means a plain tap.
     */
    const val EXTRA_ASK_DONE = "askDone"

    /**
     * Group key shared by the grouped children and their summary.
     */
    private const val GROUP = "app.velsatec.entro.REMINDERS"
    /**
     * Fixed id, so each grouped post replaces the previous summary instead of adding another.
     */
    internal const val SUMMARY_ID = 0x7FFF_FFFE
    /**
     * Fixed id, so repeated test posts replace each other.
     */
    private const val TEST_ID = 0x7FFF_FFFD

    fun createChannels(ctx: Context) {
        // Returns without creating anything if the system service is unavailable.
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            CHANNEL_REMINDERS,
            ctx.getString(R.string.channel_reminders),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = ctx.getString(R.string.channel_reminders_description) }
        mgr.createNotificationChannel(ch)
    }

    /** Whether we may actually post (runtime permission on 33+ and notifications enabled). */
    fun canPost(ctx: Context): Boolean {
        // Before API 33 there is no runtime notification permission, so this is treated as
        // granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // The user can still turn notifications off in settings, so both checks must pass.
        return granted && NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /** "Due <date> (relative)" line used in the notification body. */
    fun dueLine(ctx: Context, d: Deadline, today: LocalDate = LocalDate.now()): String =
        ctx.resources.getString(
            R.string.notif_due_line,
            Format.longDate(d.dueDate, ctx.resources),
            Format.relativeDays(d.dueDate, today, ctx.resources),
        )

    /**
     * Posts (or replaces) the notifications for the given fired reminders.
     * [deadlines] resolves a deadline id to its record; [subjects] resolves its subject.
     */
    fun post(
        ctx: Context,
        reminders: List<PlannedReminder>,
        deadlines: Map<Long, Deadline>,
        subjects: Map<Long, Subject>,
        now: Long,
    ) {
        if (!canPost(ctx)) return
        // Called on every post so the channel always exists before notify runs.
        createChannels(ctx)
        val nm = NotificationManagerCompat.from(ctx)
        // Counts reminders before their deadlines are looked up. For example, 3 reminders post
        // standalone, while 4 are grouped even if one of them is later skipped.
        val grouped = reminders.size > 3

        val inboxLines = mutableListOf<String>()
        for (r in reminders) {
            // A reminder whose deadline is missing from the map gets no notification and no inbox
            // line.
            val d = deadlines[r.deadlineId] ?: continue
            // The subject name is shown only when the deadline has a subjectId and that subject is
            // in the map.
            val subj = d.subjectId?.let { subjects[it] }?.name
            val title = if (subj != null) {
                ctx.getString(R.string.notif_title_subject, d.title, subj)
            } else {
                d.title
            }
            var body = dueLine(ctx, d)
            // Once past due, say until when the grace period runs.
            if (d.graceDays > 0 && LocalDate.now().isAfter(d.dueDate)) {
                // Replaces the due line instead of appending to it, and only when the deadline has
                // grace days and today is after the due date.
                body = ctx.getString(
                    R.string.badge_grace_until,
                    Format.shortDate(d.graceEnd, ctx.resources),
                )
            }
            // Health card deadlines get an extra hint.
            if (d.templateRef == Template.TESSERA_SANITARIA) {
                // Appended after the due or grace text with a middle dot.
                body = "$body \u00b7 ${ctx.getString(R.string.notif_health_card_hint)}"
            }
            // Applied last, so the late prefix comes before every other part of the body.
            if (ReminderPlanner.isLate(r, now)) body = ctx.getString(R.string.notif_late_prefix) + " $body"

            // Collected only for the summary, in the same order as the reminders.
            inboxLines.add("$title \u2014 $body")

            val builder = NotificationCompat.Builder(ctx, CHANNEL_REMINDERS)
                .setSmallIcon(R.drawable.ic_stat_entro)
                .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setWhen(now)
                .setContentIntent(openDetail(ctx, d.id, askDone = false))
                .addAction(0, ctx.getString(R.string.action_done), doneAction(ctx, d))
                .addAction(
                    0, ctx.getString(R.string.action_remind_tomorrow),
                    broadcast(ctx, "app.velsatec.entro.SNOOZE", d.id),
                )
            if (grouped) builder.setGroup(GROUP)
            // Uses the deadline id narrowed to Int, so a later post for the same deadline replaces
            // the earlier one, and cancel targets the same id.
            notify(ctx, nm, d.id.toInt(), builder)
        }

        // The list can be empty when no deadline resolved, and then no summary is posted.
        if (grouped && inboxLines.isNotEmpty()) {
            // The count is the number of resolved lines, not the number of reminders.
            val summary = ctx.resources.getQuantityString(
                R.plurals.notif_summary, inboxLines.size, inboxLines.size,
            )
            val style = NotificationCompat.InboxStyle().setSummaryText(summary)
            // Shows at most six lines. For example, with 9 lines only 6 appear, but the summary
            // text still says 9.
            inboxLines.take(6).forEach { style.addLine(it) }
            // The summary tap passes deadline id 0, so MainActivity opens without a deadline
            // extra.
            val summaryBuilder = NotificationCompat.Builder(ctx, CHANNEL_REMINDERS)
                .setSmallIcon(R.drawable.ic_stat_entro)
                .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
                .setContentTitle(summary)
                .setStyle(style)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(openDetail(ctx, deadlineId = 0L, askDone = false))
            notify(ctx, nm, SUMMARY_ID, summaryBuilder)
        }
    }

    /**
     * Posts a test notification on the Reminders channel.
     * Silently no-ops if we can't post.
     */
    fun postTest(ctx: Context) {
        if (!canPost(ctx)) return
        createChannels(ctx)
        val nm = NotificationManagerCompat.from(ctx)
        val b = NotificationCompat.Builder(ctx, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_entro)
            .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
            .setContentTitle(ctx.getString(R.string.test_notification_title))
            .setContentText(ctx.getString(R.string.test_notification_text))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openDetail(ctx, deadlineId = 0L, askDone = false))
        notify(ctx, nm, TEST_ID, b)
    }

    /** Cancel a single deadline's notification. */
    fun cancel(ctx: Context, deadlineId: Long) {
        NotificationManagerCompat.from(ctx).cancel(deadlineId.toInt())
    }

    private fun notify(ctx: Context, nm: NotificationManagerCompat, id: Int, b: NotificationCompat.Builder) {
        // Checks the runtime permission again right before posting and returns silently if it is
        // denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        nm.notify(id, b.build())
    }

    /** Tap → MainActivity, optionally with the ask-Done flag, deep-linked to the deadline. */
    fun openDetail(ctx: Context, deadlineId: Long, askDone: Boolean): PendingIntent {
        // The deadline id is shifted left one bit, with askDone in bit 0. For example, id 5 gives
        // 10 for a plain tap and 11 for ask-Done. PendingIntent identity ignores extras, so
        // distinct codes keep these intents from overwriting each other.
        val code = ((deadlineId shl 1) or (if (askDone) 1L else 0L)).toInt()
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Ids of 0 or less add no extra. The summary and test notifications pass 0.
            if (deadlineId > 0) putExtra(EXTRA_DEADLINE, deadlineId)
            if (askDone) putExtra(EXTRA_ASK_DONE, true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent. A mutability
        // flag is required from API 31.
        return PendingIntent.getActivity(
            ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Printed → open the detail to ask first; otherwise mark Done via broadcast. */
    private fun doneAction(ctx: Context, d: Deadline): PendingIntent =
        if (d.templateRef.mode == DueMode.PRINTED) {
            // Printed deadlines are not marked Done directly. The detail screen opens with the ask
            // flag instead.
            openDetail(ctx, d.id, askDone = true)
        } else {
            broadcast(ctx, "app.velsatec.entro.DONE", d.id)
        }

    private fun broadcast(ctx: Context, action: String, deadlineId: Long): PendingIntent {
        // Done gets suffix 1, and any other action, such as snooze, gets 2.
        val suffix = if (action == "app.velsatec.entro.DONE") 1 else 2
        // The two low bits hold the action. For example, id 5 gives 20 + 1 + 1_000_000 = 1_000_021
        // for Done and 1_000_022 for snooze.
        val code = ((deadlineId shl 2) + suffix).toInt() + 1_000_000
        // An explicit intent to the receiver, with the action string and the deadline id in the
        // extra.
        val intent = Intent(ctx, NotificationActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_DEADLINE, deadlineId)
        return PendingIntent.getBroadcast(
            ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

}
