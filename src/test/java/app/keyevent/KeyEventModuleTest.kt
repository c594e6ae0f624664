/*
 * Robolectric tests drive KeyEventModule through the stub module definition. An activity routes
 * keys into KeyEventState, text is typed and scanner broadcasts are sent, and each event body's
 * batch is collected. Host builds the activity, context and module. ExampleHost prints output for
 * inputs given as system properties. KeyEventModuleTest asserts batching, modifier filtering,
 * volume capture, metrics and lifecycle behaviour.
 */
package app.keyevent

import android.app.Activity
import android.content.Intent
import android.view.KeyCharacterMap.*
import android.view.KeyEvent
import android.view.KeyEvent.*
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's part.
class AppActivity : Activity() {
  /**
   * A consumed event never reaches the Activity's own dispatch.
   */
  override fun dispatchKeyEvent(event: KeyEvent) = KeyEventState.onKeyEvent(event) || super.dispatchKeyEvent(event)
}

// The Expo host's part.
@RunWith(RobolectricTestRunner::class)
open class Host {
  val activity = buildActivity(AppActivity::class.java).setup().get()
  val batches = mutableListOf<List<Map<String, Any>>>()
  /**
   * Only each body's batch entry is kept, and the event name is ignored.
   */
  val context = AppContext(activity.application, activity) { _, body -> batches += body["batch"] as List<Map<String, Any>> }
  val module = KeyEventModule().also { it.appContext = context }.definition()

  /**
   * The intent action is set before listening starts, so startListening can register with it.
   */
  fun listen(action: String? = "scan") { module.call("setIntentAction", action); module.call("startListening") }
  fun type(text: String, into: Activity = activity) =
      load(VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach(into::dispatchKeyEvent)
  fun scan(action: String?, barcode: String?) = activity.sendBroadcast(Intent(action).putExtra("data", barcode))
  /**
   * Runs queued main-looper tasks, including the delayed batch flush.
   */
  fun idle() = shadowOf(activity.mainLooper).runToEndOfTasks()
}

class ExampleHost : Host() {
  @Test fun run() {
    module.call("OnCreate")
    // The action property is used both to listen and to send the broadcast. The keys and barcode
    // properties may be absent.
    listen(System.getProperty("action"))
    type(System.getProperty("keys", ""))
    scan(System.getProperty("action"), System.getProperty("barcode"))
    idle()
    batches.forEach { println("onKeyEventBatch $it") }
    println("getMetrics ${module.call("getMetrics")}")
  }
}

class KeyEventModuleTest : Host() {
  /**
   * Each batch becomes one string, so "AAbb" means one batch of four events.
   */
  private fun characters() = batches.map { it.joinToString("") { "${it["characters"]}" } }
  private fun metric(name: String) = (module.call("getMetrics") as Map<*, *>)[name]
  @org.junit.Before fun start() = listen()

  @Test fun keysArriveAsOneBatchWithoutModifiers() {
    type("Ab")
    activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_SHIFT_LEFT))
    idle()
    // A and b each give a down and an up event with the same character, all in one batch. The lone
    // shift press is expected to count as filtered.
    assertEquals(listOf("AAbb"), characters())
    assertEquals("ACTION_UP", batches[0][1]["actionString"])
    assertEquals(1, metric("filteredEvents"))
  }

  @Test fun scannerBroadcastArrivesAsOneElementBatch() {
    // A second startListening must not cause duplicate delivery.
    module.call("startListening")
    scan("scan", "1")
    module.call("setIntentAction", "next")
    // After switching to "next", a "scan" broadcast is expected to be ignored, and a broadcast
    // without a barcode yields nothing.
    scan("scan", "0")
    scan("next", null)
    scan("next", "2")
    idle()
    assertEquals(listOf("1", "2"), characters())
    // The source of a broadcast batch is expected to be the intent action.
    assertEquals("next", batches[1].single()["source"])
  }

  @Test fun stopListeningSendsNothing() {
    module.call("stopListening")
    type("a")
    idle()
    assertEquals(0, batches.size)
  }

  @Test fun volumeKeysAreConsumedOnlyWhileCaptureIsOn() {
    // Capture goes on, then off. The first press should be consumed and the second not, yet both
    // reach the handler, so the single batch holds two events.
    val consumed = listOf(true, false).map {
      module.call("enableVolumeCapture", it)
      activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_VOLUME_UP))
    }
    idle()
    assertEquals(listOf(true, false, 2), consumed + batches.single().size)
  }

  @Test fun metricsCountAndReset() {
    type("ab")
    // Metrics are read before idle, so the four events are expected to be timed at dispatch, not
    // at flush.
    val average = metric("averageLatency") as Double
    assertTrue(metric("totalEvents") == 4 && average > 0 && metric("maxLatency") as Double >= average)
    module.call("resetMetrics")
    assertEquals("{totalEvents=0, filteredEvents=0, averageLatency=0.0, maxLatency=0.0}", "${module.call("getMetrics")}")
  }

  @Test fun lifecycleBlocksAttachTheListenerAndReset() {
    // Only their focused decor views' listener takes keys.
    val (created, foreground) =
        List(2) { buildActivity(Activity::class.java).setup().get().apply { window.decorView.run { isFocusable = true; requestFocus() } } }
    context.currentActivity = created
    module.call("OnCreate")
    type("a", created)
    context.currentActivity = foreground
    module.call("OnActivityEntersForeground")
    type("b", foreground)
    // This idle flushes "a" and "b" together as one batch.
    idle()
    type("c", foreground)
    // Nothing is idled before OnDestroy, so it is expected to drop the pending "c" as well as
    // ignore the later "d".
    module.call("OnDestroy")
    type("d", foreground)
    idle()
    assertEquals(listOf("aabb"), characters())
  }
}
