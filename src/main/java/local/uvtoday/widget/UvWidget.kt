/*
 * Draws the home-screen widget. It reads one UV value from the application's repository, then
 * composes a single tappable box that opens MainActivity. The value is shown as large bold text
 * coloured by its risk level, or as a grey dash when there is no value. The value is read once per
 * provideGlance run, so new data appears only when the widget is updated again, as RefreshWorker
 * does with updateAll after each attempt.
 */
package local.uvtoday.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import local.uvtoday.MainActivity
import local.uvtoday.UvTodayApplication
import local.uvtoday.data.UvCalculator
import local.uvtoday.data.UvRisk

class UvWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The read happens before provideContent, so the composition gets a fixed snapshot instead
        // of observing the repository.
        val state = readCurrent(context)
        provideContent { WidgetContent(state) }
    }

    /**
     * A failed read becomes null and is drawn the same as having no reading.
     */
    private suspend fun readCurrent(context: Context): Double? = runCatching {
        (context.applicationContext as UvTodayApplication).repository.widgetValue()
    }.getOrNull()
}

@Composable
private fun WidgetContent(uv: Double?) {
    // Tapping the widget opens the app.
    val context = LocalContext.current
    // Null is matched first, so UvRisk.from is only called with a real reading.
    val riskColor = when (uv) {
        null -> Color(0xFF6F6F6F)
        else -> widgetRiskColor(UvRisk.from(uv))
    }
    // The background is one fixed light colour in both light and dark system modes, because it
    // does not use the app theme.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color(0xFFF7F2E7)))
            .padding(4.dp)
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
        contentAlignment = Alignment.Center,
    ) {
        // A missing value shows a dash instead of an empty widget. maxLines keeps any formatted
        // value on a single line at 32 sp.
        Text(
            text = uv?.let(UvCalculator::format) ?: "—",
            style = TextStyle(
                color = ColorProvider(riskColor),
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

// Text colour for each UV risk level.
private fun widgetRiskColor(risk: UvRisk): Color = when (risk) {
    // The when has no else branch, so it must cover every UvRisk constant. Adding a risk level
    // will not compile until it gets a colour here.
    UvRisk.LOW -> Color(0xFF287D3C)
    UvRisk.MODERATE -> Color(0xFF806000)
    UvRisk.HIGH -> Color(0xFFB94700)
    UvRisk.VERY_HIGH -> Color(0xFFB3261E)
    UvRisk.EXTREME -> Color(0xFF7B2CBF)
}
