/*
 * Keeps one process-wide key handler and a volume-capture flag. onKeyEvent passes every event to
 * the handler, then says whether the activity should swallow it.
 */
package app.keyevent

import android.view.KeyEvent

// The app's activity calls onKeyEvent first in dispatchKeyEvent; true consumes the event.
object KeyEventState {
  private var handler: ((KeyEvent) -> Unit)? = null
  private var volumeCapture = false
  fun setHandler(handler: ((KeyEvent) -> Unit)?) { this.handler = handler }
  fun setVolumeCaptureEnabled(enabled: Boolean) { volumeCapture = enabled }

  fun onKeyEvent(event: KeyEvent): Boolean {
    handler?.invoke(event)
    // Volume keys still reach the handler when consumed. Volume up and volume down have adjacent
    // key codes, so only those two fall in this range.
    return volumeCapture && event.keyCode in KeyEvent.KEYCODE_VOLUME_UP..KeyEvent.KEYCODE_VOLUME_DOWN
  }
}
