/*
 * Gathers mapped events into a list and hands them to onBatch in groups, through one delayed
 * runnable on the main looper.
 */
package mapping

import android.os.Handler
import android.os.Looper

// One batch on the main thread, a frame after its first event.
class KeyEventSink(private val onBatch: (List<Map<String, Any>>) -> Unit) {
  private val handler = Handler(Looper.getMainLooper())
  private val pending = mutableListOf<Map<String, Any>>()
  /**
   * The batch is copied before clearing, so onBatch keeps its own list.
   */
  private val flush = Runnable { onBatch(pending.toList()); pending.clear() }

  fun emit(event: Map<String, Any>) {
    // Only the first event into an empty list schedules a flush, so later events join it.
    if (pending.isEmpty()) handler.postDelayed(flush, 16)
    pending += event
  }
  fun clear() { handler.removeCallbacks(flush); pending.clear() }
}
