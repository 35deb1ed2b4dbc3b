package local.uvtoday

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app in its host (Robolectric) as the launcher icon does and prints the texts the
 * screen shows. Not part of the test run: start.sh runs it with the Open-Meteo replacement.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Launch {
    @Test
    fun start() {
        // What the system does at process start: androidx.startup's provider starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "local.uvtoday.androidx-startup")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get())
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        screen.texts().forEach(::println)
    }
}
