package app.velsatec.entro.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver hosting the "Next deadlines" widget. */
class NextDeadlinesReceiver : GlanceAppWidgetReceiver() {
    /**
     * Initialized once, so every access returns this same widget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = NextDeadlinesWidget()
}
