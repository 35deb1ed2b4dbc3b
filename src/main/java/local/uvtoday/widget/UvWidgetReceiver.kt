/*
 * Links widget system broadcasts to the background work. Enabling or updating the widget keeps the
 * 30-minute poll scheduled and asks for an immediate refresh. Disabling it stops the poll.
 */
package local.uvtoday.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class UvWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = UvWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetWork.schedule(context)
        // Refresh the new placement right away.
        WidgetWork.enqueueNow(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Only the periodic job is cancelled. A pending one-shot refresh is left to run.
        WidgetWork.cancelPeriodic(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Because schedule uses the UPDATE policy, calling it on every update still leaves a
        // single periodic job.
        WidgetWork.schedule(context)
        WidgetWork.enqueueNow(context)
    }
}
