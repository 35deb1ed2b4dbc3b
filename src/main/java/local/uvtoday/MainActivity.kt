package local.uvtoday

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the UI is laid out edge to edge from the first frame.
        enableEdgeToEdge()
        setContent {
            UvTodayTheme {
                UvTodayRoot()
            }
        }
    }
}
