/*
 * Chooses between two fixed Material 3 colour schemes by the system dark-mode setting and wraps
 * the given content in MaterialTheme with the chosen one. Each scheme sets only five colour roles.
 */
package local.uvtoday.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Static, non-dynamic scheme.
private val LightColors = lightColorScheme(
    primary = Color(0xFF675000),
    secondary = Color(0xFF655D3F),
    background = Color(0xFFFFF9EE),
    surface = Color(0xFFFFF9EE),
    surfaceVariant = Color(0xFFF1E8C8),
)

/**
 * Dark counterpart of LightColors. Roles not listed here keep darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFD95C),
    secondary = Color(0xFFD0C6A1),
    background = Color(0xFF1D1B16),
    surface = Color(0xFF1D1B16),
    surfaceVariant = Color(0xFF494531),
)

@Composable
fun UvTodayTheme(content: @Composable () -> Unit) {
    // The choice follows the system setting each time this composes.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, content = content)
}
