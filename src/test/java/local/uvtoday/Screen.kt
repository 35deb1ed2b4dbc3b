package local.uvtoday

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and drives a Compose screen through its semantics, with no ui-test artifacts. */
class Screen(private val activity: Activity) {
    private fun root(view: View = activity.window.decorView): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) }
        }

    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        root()?.semanticsOwner?.rootSemanticsNode?.let(::walk)
        return all
    }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun click(text: String) {
        val node = nodes().first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun type(text: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** Drags a finger along the middle of the node described as [description], from [from] to [to] of its width. */
    fun drag(description: String, from: Float, to: Float) {
        val bounds = nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(description) }
        }.boundsInWindow
        val start = SystemClock.uptimeMillis()
        (0..10).forEach { step ->
            val action = when (step) {
                0 -> MotionEvent.ACTION_DOWN
                10 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val x = bounds.left + bounds.width * (from + (to - from) * step / 10)
            val event = MotionEvent.obtain(start, start + step * 20L, action, x, bounds.center.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            activity.dispatchTouchEvent(event)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Lets the main looper, the IO threads and the server run until [done], or fails after 20 s. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun until(done: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Under load Robolectric's frames can leave a layout pending, and LazyColumn rows are
            // made in layout, so a pending one runs here.
            root()?.measureAndLayoutForTest()
            val texts = texts()
            if (done(texts)) return texts
            check(System.currentTimeMillis() < end) { "Screen never got there: $texts" }
            Thread.sleep(20)
        }
    }

    fun until(text: String) = until { text in it }
}
