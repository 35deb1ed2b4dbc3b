/*
 * Adds one list entry per saved location to a lazy list. Each entry is a full-width tappable
 * column that passes its own location back through onChoose, with a divider under every entry. The
 * second text line joins only the region and country values that are not null.
 */
package local.uvtoday

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import local.uvtoday.data.SavedLocation

// One clickable row per location, showing its name and region, followed by a divider.
internal fun LazyListScope.locationPickerItems(
    items: List<SavedLocation>,
    onChoose: (SavedLocation) -> Unit,
) {
    items(items) { location ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChoose(location) }
                .padding(horizontal = 4.dp, vertical = 14.dp),
        ) {
            Text(location.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops a missing adminArea or country before joining, so a place with
            // only a country shows that value with no stray comma, and a place with neither shows
            // an empty line.
            Text(
                listOfNotNull(location.adminArea, location.country).joinToString(", "),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        HorizontalDivider()
    }
}
