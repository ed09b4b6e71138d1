/*
 * Renders a Jetpack Glance home-screen widget showing upcoming deadlines from the app repository.
 * provideGlance loads a snapshot of active deadlines and all subjects, then starts a composition
 * that collects the repository's deadline and subject Flows, using that snapshot as the starting
 * value. Each emission is re-sorted by due date and cut to four before Content draws it. Content
 * picks its layout from the size being composed: below the WIDE width it shows one hero countdown,
 * otherwise one clickable row per deadline. The companion holds day/night colour pairs and a
 * refresh entry point that redraws every placed instance.
 */
package app.velsatec.entro.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.color.ColorProvider
import app.velsatec.design.tokens.HtAccents
import app.velsatec.design.tokens.HtSpace
import app.velsatec.design.tokens.htDarkColors
import app.velsatec.design.tokens.htLightColors
import app.velsatec.entro.EntroApp
import app.velsatec.entro.MainActivity
import app.velsatec.entro.R
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.domain.Urgencies
import app.velsatec.entro.domain.Urgency
import app.velsatec.entro.reminders.Notifier
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.components.categoryStyle
import java.time.LocalDate

/**
 * Home-screen widget built with Jetpack Glance.
 *
 * - **Small**: hero "days until the next deadline" (40sp) + its title.
 * - **Wide**: up to four next deadlines, each with a category-hue dot, title, subject and a
 *   plain-language due line (overdue rows in the error colour).
 *
 * Each wide row has its own contentDescription and opens the app for that deadline; the card
 * itself opens the app. Colours are day/night [ColorProvider] pairs from the design tokens.
 */
class NextDeadlinesWidget : GlanceAppWidget() {

    /**
     * Glance composes the content once for each listed size, and LocalSize inside Content reports
     * the size currently being composed, which is what drives the small or wide layout choice.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(setOf(SMALL, WIDE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The cast requires the application class to be EntroApp; any other Application type
        // throws ClassCastException here.
        val app = context.applicationContext as EntroApp
        // The date is captured once per provideGlance call, so day counts in a running session
        // stay relative to this date until provideGlance runs again, for example through refresh.
        val today = LocalDate.now()
        // Up to four active deadlines, soonest first.
        val next = app.repository.activeDeadlines().sortedBy { it.dueDate }.take(4)
        // Subjects, so rows can show the subject name.
        val subjects = app.repository.allSubjects()

        provideContent {
            // A running session takes refreshes without calling provideGlance again, so the rows
            // and subject names follow the repository's Flows.
            val rows by app.repository.deadlines.collectAsState(next)
            // Starting from the snapshots means the first frame already has data instead of an
            // empty list.
            val names by app.repository.subjects.collectAsState(subjects)
            // Sorting and trimming are repeated on every Flow emission because the collected list
            // arrives unsorted and untrimmed; if two subjects share an id, associate keeps the
            // last name.
            Content(next = rows.sortedBy { it.dueDate }.take(4), subjectNames = names.associate { it.id to it.name }, today = today)
        }
    }

    @Composable
    private fun Content(
        next: List<Deadline>,
        subjectNames: Map<Long, String>,
        today: LocalDate,
    ) {
        val context = LocalContext.current
        val size = LocalSize.current
        // A width of exactly 250dp counts as wide; with only the SMALL and WIDE sizes declared,
        // the 110dp composition always gets the hero layout.
        val showWide = size.width >= WIDE.width

        // This card-level click opens the app with a plain intent; rows in the wide layout set
        // their own click action, which takes over within their area.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(BG)
                .cornerRadius(20.dp)
                .padding(HtSpace.lg)
                .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
        ) {
            // Brand accent dot + wordmark.
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(GlanceModifier.size(8.dp).cornerRadius(4.dp).background(ACCENT)) {}
                Spacer(GlanceModifier.width(HtSpace.sm))
                // The small layout titles its header with the next-deadline string, while the wide
                // layout uses the widget name.
                Text(
                    context.getString(if (showWide) R.string.widget_name else R.string.widget_next),
                    style = androidx.glance.text.TextStyle(color = MUTED, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                )
            }
            Spacer(GlanceModifier.height(HtSpace.sm))

            if (next.isEmpty()) {
                Text(
                    context.getString(R.string.widget_empty),
                    style = androidx.glance.text.TextStyle(color = INK, fontSize = 14.sp),
                )
                // Returning from the Column lambda ends the layout early, so the empty state shows
                // only the header and this message.
                return@Column
            }

            if (!showWide) {
                // SMALL — the hero: big days figure + title.
                val first = next.first()
                // The code below treats a result of zero as due today and a negative result as
                // past due.
                val days = Urgencies.daysLeft(first.dueDate, today)
                // For example, 3 days gives "3", 0 gives the short today string, and -2 is shown
                // as "-2" beneath the overdue label.
                val number = if (days == 0L) context.getString(R.string.rel_today_short) else days.toString()
                Text(number, style = androidx.glance.text.TextStyle(color = ACCENT_STRONG, fontSize = 40.sp, fontWeight = FontWeight.Bold))
                // coerceAtLeast(1) keeps the plural quantity positive, so a deadline due today (0
                // days) uses the form for a quantity of 1.
                val label = if (days < 0) context.getString(R.string.widget_overdue)
                else context.resources.getQuantityString(R.plurals.hero_days, days.toInt().coerceAtLeast(1))
                Text(label, style = androidx.glance.text.TextStyle(color = MUTED, fontSize = 12.sp))
                Spacer(GlanceModifier.height(HtSpace.xs))
                // The hero title may wrap to two lines, while wide-layout titles are held to one.
                Text(first.title, style = androidx.glance.text.TextStyle(color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 2)
            } else {
                // WIDE — the next deadlines: category-hue dot · title · subject · plain-language due.
                next.forEach { d ->
                    val subjectName = d.subjectId?.let { subjectNames[it] }
                    // The overdue styling comes from Urgencies.of rather than from the sign of the
                    // day count, so both decisions depend on the domain rules.
                    val overdue = Urgencies.of(d, today) == Urgency.OVERDUE
                    val line = Format.relativeDays(d.dueDate, today, context.resources)
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = HtSpace.xs)
                            .clickable(
                                actionStartActivity(
                                    // A distinct action per row keeps the row intents apart.
                                    Intent(context, MainActivity::class.java)
                                        .setAction("open-${d.id}")
                                        .putExtra("deadlineId", d.id),
                                ),
                            )
                            .semantics {
                                // Screen readers get one sentence per row; for example, a title
                                // "Essay" with subject "History" reads "Essay, History. " followed
                                // by the due line, and without a subject it reads "Essay. " plus
                                // the due line.
                                contentDescription = d.title + (subjectName?.let { ", $it" } ?: "") + ". " +
                                    Notifier.dueLine(context, d, today)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The category hue uses its deep shade in day mode and its mid shade in
                        // night mode.
                        val hue = categoryStyle(d.category).hue
                        Box(
                            GlanceModifier.size(10.dp).cornerRadius(5.dp)
                                .background(ColorProvider(day = hue.deep, night = hue.mid)),
                        ) {}
                        Spacer(GlanceModifier.width(HtSpace.sm))
                        // defaultWeight lets the title take the remaining width, so a long title
                        // is cut to one line and the due text at the end stays visible.
                        Text(
                            text = if (subjectName != null) "${d.title} · $subjectName" else d.title,
                            modifier = GlanceModifier.defaultWeight(),
                            style = androidx.glance.text.TextStyle(color = INK, fontSize = 14.sp),
                            maxLines = 1,
                        )
                        Spacer(GlanceModifier.width(HtSpace.sm))
                        // Overdue rows switch the due line to the error colour and bold weight;
                        // other rows stay muted and normal weight.
                        Text(
                            text = line,
                            style = androidx.glance.text.TextStyle(
                                color = if (overdue) ERROR else MUTED,
                                fontSize = 12.sp,
                                fontWeight = if (overdue) FontWeight.Bold else FontWeight.Normal,
                            ),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }

    companion object {
        // Breakpoints for SizeMode.Responsive.
        val SMALL: DpSize = DpSize(110.dp, 110.dp)
        /**
         * Besides its role as a responsive size, this width is the threshold Content compares
         * against to choose the wide layout.
         */
        val WIDE: DpSize = DpSize(250.dp, 110.dp)

        /**
         * Each ColorProvider pairs a light-theme and a dark-theme token, and Glance resolves the
         * pair against the current system night mode.
         */
        private val BG = ColorProvider(day = htLightColors.surfaceRaised, night = htDarkColors.surfaceRaised)
        private val INK = ColorProvider(day = htLightColors.onSurface, night = htDarkColors.onSurface)
        private val MUTED = ColorProvider(day = htLightColors.onSurfaceMuted, night = htDarkColors.onSurfaceMuted)
        private val ERROR = ColorProvider(day = htLightColors.error, night = htDarkColors.error)
        private val ACCENT = ColorProvider(day = HtAccents.entroLight.accent, night = HtAccents.entroDark.accent)
        private val ACCENT_STRONG = ColorProvider(day = HtAccents.entroLight.accentStrong, night = HtAccents.entroDark.accentStrong)

        /** Recompute and push fresh content to all placed widgets; failures are ignored. */
        suspend fun refresh(context: Context) {
            // Any exception thrown by updateAll is caught and discarded, so callers see no
            // failure; a successful update reruns provideGlance for each placed widget, reloading
            // the snapshots and the current date.
            runCatching { NextDeadlinesWidget().updateAll(context) }
        }
    }
}
