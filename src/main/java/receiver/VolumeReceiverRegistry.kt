/*
 * Registers one broadcast receiver for a configurable intent action and turns its barcode extra
 * into a call to onBarcode(barcode, action). The last context is kept, so the action can be
 * swapped later without the caller passing it again.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class VolumeReceiverRegistry(private val onBarcode: (String, String) -> Unit) {
  private var context: Context? = null
  private var action: String? = null
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Extras are tried in this order and the first non-null one wins. An intent with none of
      // them is dropped.
      listOf("data", "barcode", "barcode_string").firstNotNullOfOrNull(intent::getStringExtra)
          ?.let { onBarcode(it, intent.action.orEmpty()) }
    }
  }

  fun register(context: Context, intentAction: String?) {
    this.context = context
    // A null action keeps the context but registers nothing, so a later updateIntentAction can
    // still register.
    action = intentAction ?: return
    context.registerReceiver(receiver, IntentFilter(intentAction), Context.RECEIVER_EXPORTED)
  }

  fun unregister(context: Context) {
    // Android throws when unregistering a receiver that was never registered, hence the check on
    // action.
    if (action != null) context.unregisterReceiver(receiver)
    this.context = null
    action = null
  }

  /**
   * Does nothing and returns null until register has stored a context.
   */
  fun updateIntentAction(action: String?) = context?.let { unregister(it); register(it, action) }
}
