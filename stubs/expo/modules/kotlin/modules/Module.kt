// Stand-in for expo-modules-core, the Expo host: only what KeyEventModule uses.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity?, val onEvent: (String, Map<String, Any?>) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) : HashMap<String, (Any?) -> Any?>() {
  init { block() }

  fun Name(name: String) {}
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) = AsyncFunction("OnCreate", body)
  fun OnActivityEntersForeground(body: () -> Unit) = AsyncFunction("OnActivityEntersForeground", body)
  /**
   * This stub discards the block, unlike Expo, which runs it when the activity goes to the
   * background.
   */
  fun OnActivityEntersBackground(body: () -> Unit) {}
  fun OnDestroy(body: () -> Unit) = AsyncFunction("OnDestroy", body)
  fun AsyncFunction(name: String, body: () -> Any?) { this[name] = { body() } }
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) { this[name] = { body(it as P0) } }
  fun Function(name: String, body: () -> Any?) = AsyncFunction(name, body)
  fun call(name: String, argument: Any? = null) = getValue(name)(argument)
}
