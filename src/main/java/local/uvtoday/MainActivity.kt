/*
 * Draws the app's two screens in Compose from state held by MainViewModel: a dashboard with the
 * current UV reading and a chart of the day, or a location picker. UvTodayRoot collects the view
 * model's ui and search flows and passes them, with the view model's methods as callbacks, to
 * UvTodayApp, which chooses a screen from ui.choosingLocation. The chart maps each point's time
 * linearly between sunrise and sunset and its value against a rounded-up ceiling. A drag on the
 * chart turns the touch position back into a fraction of that span to pick a point. Colors for
 * every risk level come from one table near the end of the file.
 */
package local.uvtoday

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.max
import local.uvtoday.data.ForecastSnapshot
import local.uvtoday.data.SavedLocation
import local.uvtoday.data.UvCalculator
import local.uvtoday.data.UvPoint
import local.uvtoday.data.UvRisk
import local.uvtoday.ui.UvTodayTheme

/**
 * Only sets the theme and the root composable; all screen state lives in the view model, which
 * survives configuration changes such as rotation.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so each screen applies the Scaffold's padding
        // to stay clear of them.
        enableEdgeToEdge()
        setContent {
            UvTodayTheme {
                UvTodayRoot()
            }
        }
    }
}

/**
 * Hands the view model's state and actions to [UvTodayApp]; the location button first asks for
 * coarse location permission.
 */
@Composable
fun UvTodayRoot(viewModel: MainViewModel = viewModel()) {
    // The two flows are collected separately, so a change in either one recomposes with its latest
    // value.
    val ui by viewModel.ui.collectAsState()
    val search by viewModel.search.collectAsState()
    // The button only launches the permission request. The location lookup or the denied flag is
    // set from this result callback, never directly from the tap.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.useDeviceLocation() else viewModel.markPermissionDenied()
    }
    UvTodayApp(
        ui = ui,
        search = search,
        onRefresh = viewModel::refresh,
        onChangeLocation = viewModel::showLocationPicker,
        onDismissPicker = viewModel::dismissLocationPicker,
        onQueryChange = viewModel::updateQuery,
        onChoose = viewModel::choose,
        onUseLocation = { permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
    )
}

/**
 * Takes every value as a parameter and sends every action out through a callback. While
 * ui.choosingLocation is true the picker replaces the dashboard entirely instead of overlaying it.
 */
@Composable
fun UvTodayApp(
    ui: MainUiState,
    search: SearchUiState,
    onRefresh: () -> Unit,
    onChangeLocation: () -> Unit,
    onDismissPicker: () -> Unit,
    onQueryChange: (String) -> Unit,
    onChoose: (SavedLocation) -> Unit,
    onUseLocation: () -> Unit,
) {
    Scaffold { padding ->
        if (ui.choosingLocation) {
            LocationPicker(
                modifier = Modifier.padding(padding),
                state = search,
                hasLocation = ui.location != null,
                onDismiss = onDismissPicker,
                onQueryChange = onQueryChange,
                onChoose = onChoose,
                onUseLocation = onUseLocation,
            )
        } else {
            Dashboard(
                modifier = Modifier.padding(padding),
                state = ui,
                onRefresh = onRefresh,
                onChangeLocation = onChangeLocation,
            )
        }
    }
}

/**
 * Stacks a header, an optional error banner, a main area that takes the remaining height through
 * weight(1f), and an attribution link.
 */
@Composable
private fun Dashboard(
    modifier: Modifier,
    state: MainUiState,
    onRefresh: () -> Unit,
    onChangeLocation: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onChangeLocation) { Text("Location") }
        }

        // The banner sits above whatever the main area shows, so a failed refresh can leave an
        // older snapshot on screen next to Retry.
        state.error?.let { error ->
            Surface(
                color = MaterialTheme.colorScheme.errorContainer,
                shape = RoundedCornerShape(12.dp),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        error,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    TextButton(onClick = onRefresh) { Text("Retry") }
                }
            }
        }

        // The spinner appears only when there is nothing to show yet; once a snapshot exists, a
        // reload keeps it visible instead of blanking it. If loading is false and there is no
        // snapshot, the last branch shows Unavailable.
        if (state.loading && state.snapshot == null) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.snapshot != null) {
            ForecastContent(snapshot = state.snapshot, now = state.now, modifier = Modifier.weight(1f))
        } else {
            Unavailable(onRefresh = onRefresh, modifier = Modifier.weight(1f))
        }

        // The attribution text opens the data provider's site through LocalUriHandler, which hands
        // the address to the platform.
        Text(
            "Weather data by Open-Meteo",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable { uriHandler.openUri("https://open-meteo.com/") }
                .padding(6.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Two cards with equal weight split the height: one shows the current value, risk label and
 * staleness note, the other shows the day's chart.
 */
@Composable
private fun ForecastContent(snapshot: ForecastSnapshot, now: Instant, modifier: Modifier = Modifier) {
    // One risk value from snapshot.value drives the card tint, the number color and the label
    // color, so all three agree.
    val risk = UvRisk.from(snapshot.value)
    val color = risk.color()
    Column(
        modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tint is the risk color at 13% alpha, so text drawn in the full risk color stays
        // readable on top of it.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.13f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    snapshot.location.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    UvCalculator.format(snapshot.value),
                    color = color,
                    fontWeight = FontWeight.Black,
                    fontSize = 82.sp,
                    lineHeight = 88.sp,
                    modifier = Modifier.semantics {
                        // Accessibility services read this sentence, which includes the risk
                        // label, instead of only the bare number.
                        contentDescription = "Current UV index ${UvCalculator.format(snapshot.value)}, ${risk.label}"
                    },
                )
                Text(
                    risk.label,
                    color = color,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text("Current forecast UV index", style = MaterialTheme.typography.bodySmall)
                // Shown only for a snapshot marked stale. The age goes through ageLabel, so a
                // 45-minute age reads "Saved forecast · 45 min old".
                if (snapshot.stale) {
                    Text(
                        "Saved forecast · ${ageLabel(snapshot.age)} old",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(28.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
            ) {
                Text("Today", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Sunrise to sunset · local time", style = MaterialTheme.typography.bodySmall)
                UvChart(
                    snapshot = snapshot,
                    instant = now,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(top = 8.dp),
                )
                // The caption matches the chart, which draws the current-time line only when now
                // is between sunrise and sunset inclusive; outside that range it explains why
                // there is no line.
                Text(
                    when {
                        now.isBefore(snapshot.forecast.sunrise) -> "Before sunrise"
                        now.isAfter(snapshot.forecast.sunset) -> "After sunset"
                        else -> "Vertical line shows the current time"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

/**
 * A Canvas draws the gridlines, the UV line, the current-time marker and the inspected-point
 * marker, and a strip below it shows the inspected point's time and value. Both read
 * inspectedPoint, which the drag handler writes.
 */
@Composable
private fun UvChart(snapshot: ForecastSnapshot, instant: Instant, modifier: Modifier = Modifier) {
    // Recomputed from the forecast on each composition; the drawing and the drag handler use this
    // same list.
    val points = UvCalculator.daylightPoints(snapshot.forecast)
    // Keyed on the forecast, so a new forecast clears any point picked from the old one.
    var inspectedPoint by remember(snapshot.forecast) { mutableStateOf<UvPoint?>(null) }
    val outline = MaterialTheme.colorScheme.onSurfaceVariant
    val grid = outline.copy(alpha = 0.22f)
    // The line color follows the risk of the highest point; an empty list gives 0.0.
    val maxValue = points.maxOfOrNull { it.value } ?: 0.0
    val lineColor = UvRisk.from(maxValue).color()
    val nowColor = MaterialTheme.colorScheme.primary
    val inspectionColor = MaterialTheme.colorScheme.onSurface
    // All times are formatted in the forecast's own zone, not the device's, matching the picker's
    // note about the place's local time.
    val zone = ZoneId.of(snapshot.forecast.timezone)
    val timeFormatter = DateTimeFormatter.ofPattern("h a")
    val chartDescription = "UV forecast chart from ${snapshot.forecast.sunrise.atZone(zone).format(timeFormatter)} to ${snapshot.forecast.sunset.atZone(zone).format(timeFormatter)}"
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(snapshot.forecast) {
                    // pointerInput is keyed on the forecast, so the handler restarts with the new
                    // points, sunrise and sunset when the forecast changes.
                    fun inspect(offsetX: Float) {
                        // These margins must match the ones in the drawing block, or the touched x
                        // and the drawn point drift apart. Example: a 338dp-wide canvas gives
                        // right = 328dp and a 290dp plot, so a touch at 183dp gives (183 − 38) /
                        // 290 = 0.5, the midpoint between sunrise and sunset.
                        val left = 38.dp.toPx()
                        val right = size.width - 10.dp.toPx()
                        // Clamping sends drags past the right edge, or over the y-axis labels, to
                        // the sunset (1) or sunrise (0) end.
                        val fraction = ((offsetX - left) / (right - left)).coerceIn(0f, 1f)
                        inspectedPoint = UvCalculator.pointAtFraction(
                            points = points,
                            start = snapshot.forecast.sunrise,
                            end = snapshot.forecast.sunset,
                            fraction = fraction,
                        )
                    }
                    // Only a drag inspects: onDragStart fires after the touch moves past the slop,
                    // so a plain tap picks nothing. Consuming each change keeps enclosing
                    // containers from acting on the same motion.
                    detectDragGestures(
                        onDragStart = { offset -> inspect(offset.x) },
                        onDrag = { change, _ ->
                            change.consume()
                            inspect(change.position.x)
                        },
                    )
                }
                .semantics { contentDescription = chartDescription },
        ) {
            // With fewer than two points nothing is drawn, not even the axes.
            if (points.size < 2) return@Canvas
            val start = snapshot.forecast.sunrise.toEpochMilli()
            val end = snapshot.forecast.sunset.toEpochMilli()
            val left = 38.dp.toPx()
            val right = size.width - 10.dp.toPx()
            val top = 10.dp.toPx()
            val bottom = size.height - 24.dp.toPx()
            val width = right - left
            val height = bottom - top
            // The ceiling is the peak plus one, rounded up to an even number, and at least 4. A
            // peak of 7.3 gives ceil(8.3 / 2) × 2 = 10; a peak of 1.0 gives 2, raised to 4.
            val yMax = max(4.0, ceil((points.maxOf { it.value } + 1.0) / 2.0) * 2.0)

            // Tick and time labels are drawn through the platform canvas with this Paint; textSize
            // needs the draw scope's density to convert sp to pixels.
            val axisPaint = android.graphics.Paint().apply {
                color = outline.toArgb()
                textSize = 10.sp.toPx()
                isAntiAlias = true
            }
            // Draws three gridlines, at 0, yMax/2 and yMax, from bottom to top. Because yMax is
            // even, the middle label is an exact integer, e.g. yMax 10 gives 0, 5 and 10.
            for (tick in 0..2) {
                val value = yMax * tick / 2.0
                val y = bottom - value.toFloat() / yMax.toFloat() * height
                drawLine(grid, Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
                // Labels start 2dp into the left margin with the paint's default left alignment.
                // The baseline is 4dp below the line so the text sits roughly centered on it.
                drawContext.canvas.nativeCanvas.drawText(
                    value.toInt().toString(),
                    2.dp.toPx(),
                    y + 4.dp.toPx(),
                    axisPaint,
                )
            }

            val path = Path()
            // x is the point's share of the sunrise-to-sunset span. With sunrise at 06:00 and
            // sunset at 18:00, a point at 12:00 lands at left + width / 2.
            points.forEachIndexed { index, point ->
                val x = left + (point.time.toEpochMilli() - start).toFloat() / (end - start) * width
                // Canvas y grows downward, so the value is subtracted from bottom: 0 sits on the
                // bottom line and yMax on the top line.
                val y = bottom - point.value.toFloat() / yMax.toFloat() * height
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, lineColor, style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))

            // Both ends are inclusive, so the line also appears exactly at sunrise or sunset.
            if (!instant.isBefore(snapshot.forecast.sunrise) && !instant.isAfter(snapshot.forecast.sunset)) {
                val x = left + (instant.toEpochMilli() - start).toFloat() / (end - start) * width
                drawLine(nowColor, Offset(x, top), Offset(x, bottom), strokeWidth = 2.dp.toPx())
            }

            // The inspected point gets a dashed vertical line through the whole plot height, with
            // a marker at its value.
            inspectedPoint?.let { point ->
                val x = left + (point.time.toEpochMilli() - start).toFloat() / (end - start) * width
                val y = bottom - point.value.toFloat() / yMax.toFloat() * height
                drawLine(
                    inspectionColor,
                    Offset(x, top),
                    Offset(x, bottom),
                    strokeWidth = 2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()), 0f),
                )
                // A small white dot drawn over the larger dot makes a ring-style marker.
                drawCircle(inspectionColor, radius = 6.dp.toPx(), center = Offset(x, y))
                drawCircle(Color.White, radius = 2.dp.toPx(), center = Offset(x, y))
            }

            // The Paint is reused, so its alignment is set before each label. The sunrise time
            // starts at the left plot edge and the sunset time ends at the right edge, on a
            // baseline 5dp above the canvas bottom inside the 24dp margin.
            axisPaint.textAlign = android.graphics.Paint.Align.LEFT
            drawContext.canvas.nativeCanvas.drawText(
                snapshot.forecast.sunrise.atZone(zone).format(timeFormatter),
                left,
                size.height - 5.dp.toPx(),
                axisPaint,
            )
            axisPaint.textAlign = android.graphics.Paint.Align.RIGHT
            drawContext.canvas.nativeCanvas.drawText(
                snapshot.forecast.sunset.atZone(zone).format(timeFormatter),
                right,
                size.height - 5.dp.toPx(),
                axisPaint,
            )
        }
        // A fixed 42dp height keeps the chart from changing size when the strip switches between
        // the hint and a reading.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // This local copy is needed because a delegated var such as inspectedPoint cannot be
            // smart-cast after the null check.
            val point = inspectedPoint
            if (point == null) {
                Box(contentAlignment = Alignment.Center) {
                    Text("Drag across the graph to inspect", style = MaterialTheme.typography.labelLarge)
                }
            } else {
                val risk = UvRisk.from(point.value)
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Shows the time with minutes in the forecast's zone. The value is colored by
                    // that point's own risk, not by the day's peak.
                    Text(
                        point.time.atZone(zone).format(DateTimeFormatter.ofPattern("h:mm a")),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "UV ${UvCalculator.format(point.value)}",
                        color = risk.color(),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * The search field sends each edit to onQueryChange, and the list below reflects the search
 * state's flags and results. The button starts the permission-then-locate path, and tapping a row
 * calls onChoose.
 */
@Composable
private fun LocationPicker(
    modifier: Modifier,
    state: SearchUiState,
    hasLocation: Boolean,
    onDismiss: () -> Unit,
    onQueryChange: (String) -> Unit,
    onChoose: (SavedLocation) -> Unit,
    onUseLocation: () -> Unit,
) {
    Column(modifier.fillMaxSize().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (hasLocation) "Change location" else "Choose your location",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "UV forecasts use the selected place’s local time.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Cancel appears only when a location already exists; without one the user must search
            // or use the device location.
            if (hasLocation) TextButton(onClick = onDismiss) { Text("Cancel") }
        }

        Spacer(Modifier.height(18.dp))
        OutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search city or place") },
            placeholder = { Text("Los Angeles, CA, US") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // The button is disabled while locating, so repeated taps can't launch more requests, and
        // a spinner replaces the label.
        OutlinedButton(
            onClick = onUseLocation,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.locating,
        ) {
            if (state.locating) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Use my approximate location")
            }
        }
        if (state.permissionDenied) {
            Text(
                "Location permission wasn’t granted. You can still search for a place.",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        state.error?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(Modifier.height(10.dp))
        // Order matters: searching wins first, then a finished search with no results shows the
        // message. Everything else shows the list, which is empty before any search.
        when {
            state.searching -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            state.searched && state.results.isEmpty() -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    "No matching places found. Try a city and state or country.",
                    textAlign = TextAlign.Center,
                )
            }
            else -> LazyColumn(Modifier.weight(1f)) {
                locationPickerItems(state.results, onChoose)
            }
        }

        Text(
            "Approximate location is used only when you tap the button and is saved as a fixed place.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Fallback for when there is no snapshot and nothing is loading; the button calls the same refresh
 * as Retry.
 */
@Composable
private fun Unavailable(onRefresh: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("UV data is unavailable", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRefresh) { Text("Try again") }
    }
}

/**
 * Each unit is truncated, not rounded: 90 minutes gives "1 hr", 47 hours gives "1 days", and a
 * negative duration falls into "less than a minute".
 */
private fun ageLabel(duration: Duration): String {
    val minutes = duration.toMinutes()
    return when {
        minutes < 1 -> "less than a minute"
        minutes < 60 -> "$minutes min"
        duration.toHours() < 24 -> "${duration.toHours()} hr"
        else -> "${duration.toDays()} days"
    }
}

/**
 * One color per risk level, shared by the card tint, the big number, the chart line and the
 * readout strip.
 */
private fun UvRisk.color(): Color = when (this) {
    UvRisk.LOW -> Color(0xFF287D3C)
    UvRisk.MODERATE -> Color(0xFF8A6500)
    UvRisk.HIGH -> Color(0xFFC24E00)
    UvRisk.VERY_HIGH -> Color(0xFFB3261E)
    UvRisk.EXTREME -> Color(0xFF7B2CBF)
}

// Truncating conversion of each channel to an Android ARGB int.
private fun Color.toArgb(): Int = android.graphics.Color.argb(
    (alpha * 255).toInt(),
    (red * 255).toInt(),
    (green * 255).toInt(),
    (blue * 255).toInt(),
)
