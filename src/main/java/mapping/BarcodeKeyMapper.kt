/*
 * Turns one Android KeyEvent into a flat map of its codes, timing, modifier flags and text.
 * Modifier keys such as shift produce no map at all.
 */
package mapping

import android.view.KeyEvent

class BarcodeKeyMapper {
  fun map(event: KeyEvent): Map<String, Any>? {
    if (KeyEvent.isModifierKey(event.keyCode)) return null
    val char = event.unicodeChar
    // event.characters is usually null, so characters falls back to the single unicode character,
    // or to an empty string when unicodeChar is 0, as for keys that print nothing.
    return mapOf(
        "keyCode" to event.keyCode,
        "action" to event.action,
        "actionString" to KeyEvent.actionToString(event.action),
        "scanCode" to event.scanCode,
        "metaState" to event.metaState,
        "unicodeChar" to char,
        "eventTime" to event.eventTime,
        "downTime" to event.downTime,
        "characters" to (event.characters ?: if (char > 0) Character.toString(char) else ""),
        "isShiftPressed" to event.isShiftPressed,
        "isAltPressed" to event.isAltPressed,
        "isCtrlPressed" to event.isCtrlPressed,
        "isFunctionPressed" to event.isFunctionPressed,
        "isScannerIntent" to false,
        "source" to "keyEvent"
    )
  }
}
