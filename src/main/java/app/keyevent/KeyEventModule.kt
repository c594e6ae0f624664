/*
 * Bridges Android key input and scanner broadcasts to JavaScript as "onKeyEventBatch" events.
 * startListening sets the enabled flag, installs a KeyEventHandler in KeyEventState, attaches a
 * key listener to the current activity's decor view and registers the volume receiver;
 * stopListening undoes each of these steps. Key events are mapped by BarcodeKeyMapper, timed by
 * KeyEventTracker and passed to KeyEventSink, whose batches are sent on. Barcodes from the
 * receiver are sent as one-item batches. OnDestroy clears the listener, receiver, shared state and
 * sink.
 */
package app.keyevent

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import mapping.BarcodeKeyMapper
import mapping.KeyEventSink
import metrics.KeyEventTracker
import queue.EventQueue
import receiver.VolumeReceiverRegistry

class KeyEventModule : Module() {
  // State
  private var enabled = false
  /**
   * Kept so detachKeyListener clears the listener on the same activity it was set on, even after
   * the current activity changes.
   */
  private var activity: Activity? = null
  /**
   * Stops the receiver from being registered or unregistered twice.
   */
  private var registered = false
  /**
   * Kept so a later registerReceiver call passes the most recent action.
   */
  private var intentAction: String? = null

  // Helpers
  private val eventQueue = EventQueue()
  private val keyEventTracker = KeyEventTracker(eventQueue)
  private val barcodeMapper = BarcodeKeyMapper()

  private val keyEventSink =
      KeyEventSink { batch -> emitKeyEventBatch(batch) }

  private fun emitKeyEventBatch(batch: List<Map<String, Any>>) {
    sendEvent("onKeyEventBatch", mapOf("batch" to batch))
  }

  private val volumeRegistry =
      VolumeReceiverRegistry { barcode, source -> emitScannedBarcode(barcode, source) }

  // Maps the key event and hands it to the sink, tracking it in the metrics
  private fun handleKeyEvent(event: KeyEvent) {
    // Checked here as well as in the listener, because the handler in KeyEventState calls this
    // method directly.
    if (!enabled) return
    // Every beginEvent is closed by either endEvent or discardEvent, so an event the mapper turns
    // into null still ends its tracking.
    keyEventTracker.beginEvent()

    val mapped = barcodeMapper.map(event)
    if (mapped != null) {
      keyEventSink.emit(mapped)
      keyEventTracker.endEvent()
    } else {
      keyEventTracker.discardEvent()
    }
  }

  private fun registerReceiver() {
    if (registered) return
    // With no React context the method returns with registered still false, so a later call can
    // try again.
    val context = appContext.reactContext ?: return
    volumeRegistry.register(context, intentAction)
    registered = true
  }

  private fun attachKeyListener() {
    val currentActivity = appContext.currentActivity ?: return
    activity = currentActivity
    // OnCreate attaches this listener before startListening, but the enabled check keeps it from
    // doing anything until then.
    currentActivity.window.decorView.setOnKeyListener {
        _: View, _: Int, event: KeyEvent ->
      // Process events only when enabled, but never consume them
      if (enabled) {
        handleKeyEvent(event)
      }

      // Never return true: the event must keep propagating
      false
    }
  }

  private fun detachKeyListener() {
    activity?.window?.decorView?.setOnKeyListener(null)
    activity = null
  }

  private fun unregisterReceiver() {
    if (!registered) return
    val context = appContext.reactContext ?: return
    volumeRegistry.unregister(context)
    registered = false
  }

  private fun resetState() {
    detachKeyListener()
    unregisterReceiver()
    KeyEventState.setHandler(null)
    KeyEventState.setVolumeCaptureEnabled(false)
    keyEventSink.clear()
  }

  override fun definition() = ModuleDefinition {
    Name("KeyEventModule")

    // Declare the event for React Native bridge
    // Use onKeyEventBatch for the batched payload
    Events("onKeyEventBatch")

    // Lifecycle
    OnCreate { attachKeyListener() }

    // Attaching again on foreground picks up the activity that is current at that point.
    OnActivityEntersForeground {
      if (enabled) {
        attachKeyListener()
      }
    }

    OnActivityEntersBackground {
      // The key listener stays attached while in the background
    }

    OnDestroy { resetState() }

    // Functions
    AsyncFunction("startListening") {
      enabled = true
      KeyEventState.setHandler(KeyEventHandler(this@KeyEventModule))
      attachKeyListener()
      registerReceiver()
    }

    AsyncFunction("stopListening") {
      enabled = false
      KeyEventState.setHandler(null)
      detachKeyListener()
      unregisterReceiver()
    }

    AsyncFunction("setIntentAction") { action: String? ->
      intentAction = action
      volumeRegistry.updateIntentAction(action)
    }

    AsyncFunction("enableVolumeCapture") { volumeCapture: Boolean ->
      KeyEventState.setVolumeCaptureEnabled(volumeCapture)
    }

    // Metrics
    Function("getMetrics") {
      // Uses Function, so JavaScript reads these values synchronously, unlike the other calls.
      mapOf(
          "totalEvents" to keyEventTracker.totalEvents(),
          "filteredEvents" to keyEventTracker.filteredEvents(),
          "averageLatency" to keyEventTracker.averageLatency(),
          "maxLatency" to keyEventTracker.maxLatency()
      )
    }

    AsyncFunction("resetMetrics") { keyEventTracker.reset() }
  }

  private fun emitScannedBarcode(barcode: String, source: String) {
    if (!enabled) return
    // Fills the key event shape with zero codes and wall-clock times, puts the barcode in
    // characters and sets isScannerIntent to true.
    val payload =
        mapOf(
            "keyCode" to 0,
            "action" to KeyEvent.ACTION_DOWN,
            "actionString" to "ACTION_DOWN",
            "scanCode" to 0,
            "metaState" to 0,
            "unicodeChar" to 0,
            "eventTime" to System.currentTimeMillis(),
            "downTime" to System.currentTimeMillis(),
            "characters" to barcode,
            "isShiftPressed" to false,
            "isAltPressed" to false,
            "isCtrlPressed" to false,
            "isFunctionPressed" to false,
            "isScannerIntent" to true,
            "source" to source
        )

    sendEvent("onKeyEventBatch", mapOf("batch" to listOf(payload)))
  }

  /**
   * Stored in KeyEventState, so other code can pass key events through handleKeyEvent and its
   * enabled check.
   */
  private class KeyEventHandler(private val module: KeyEventModule) : (KeyEvent) -> Unit {
    override fun invoke(event: KeyEvent) {
      module.handleKeyEvent(event)
    }
  }
}
