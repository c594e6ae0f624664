/*
 * Times events by queueing a start timestamp on begin. Each end or discard is paired with the
 * oldest open start, first in, first out.
 */
package metrics

import queue.EventQueue

// Latencies in ms, over the ended events.
class KeyEventTracker(private val queue: EventQueue) {
  private var ended = 0
  private var filtered = 0
  private var latencySum = 0.0
  private var latencyMax = 0.0

  fun beginEvent() { queue.add(System.nanoTime()) }
  fun endEvent() {
    // An end with no open start is ignored. For example, a start at 1,000,000 ns and an end at
    // 3,500,000 ns give 2.5 ms.
    val latency = (System.nanoTime() - (queue.poll() ?: return)) / 1e6
    ended++
    latencySum += latency
    latencyMax = maxOf(latencyMax, latency)
  }
  fun discardEvent() { queue.poll() ?: return; filtered++ }

  /**
   * Discarded events count toward the total but never toward the latency figures.
   */
  fun totalEvents() = ended + filtered
  fun filteredEvents() = filtered
  fun averageLatency() = if (ended > 0) latencySum / ended else 0.0
  fun maxLatency() = latencyMax
  fun reset() { queue.clear(); ended = 0; filtered = 0; latencySum = 0.0; latencyMax = 0.0 }
}
