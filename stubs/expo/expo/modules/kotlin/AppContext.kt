/*
 * Stand-in for Expo modules core (the React Native / Expo host), not the real library. AppContext
 * plays both the host and the JavaScript side: the host registers modules (their OnCreate runs)
 * and sets the current activity; JavaScript gets a module with requireNativeModule(name), calls its
 * functions by name and listens to its events; destroy() runs every OnDestroy, as an app reload does.
 *
 *   val appContext = AppContext(activity)
 *   appContext.registerModule(SomeModule())
 *   val js = appContext.requireNativeModule("Some")
 *   js.addListener("onSomething") { body -> ... }
 *   js.call("someFunction", "arg")                          // Function: its result
 *   (js.call("someAsync", "arg") as CompletableFuture<*>)   // AsyncFunction: a promise
 *
 * Results go to JavaScript as it would see them: a Record becomes a map of its @Field properties.
 */
package expo.modules.kotlin

import android.app.Activity
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppContext(@Volatile var currentActivity: Activity? = null) {
  private val modules = ConcurrentHashMap<String, JavaScriptModule>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun registerModule(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = JavaScriptModule(module, definition)
    definition.onCreate.forEach { it() }
  }

  /** JavaScript's `requireNativeModule(name)`. */
  fun requireNativeModule(name: String): JavaScriptModule =
    modules[name] ?: throw IllegalArgumentException("Cannot find native module '$name'")

  fun destroy() {
    modules.values.forEach { js -> js.definition.onDestroy.forEach { it() } }
    modules.clear()
  }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>) {
    val js = modules.values.firstOrNull { it.module === module } ?: return
    if (name in js.definition.events) js.listeners[name]?.forEach { it(body) }
  }

  inner class JavaScriptModule internal constructor(
    internal val module: Module,
    internal val definition: ModuleDefinitionData,
  ) {
    internal val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>) -> Unit>>()

    fun addListener(eventName: String, listener: (Map<String, Any?>) -> Unit) {
      listeners.getOrPut(eventName) { CopyOnWriteArrayList() }.add(listener)
    }

    /** Calls a Function (returns its result) or an AsyncFunction (returns a CompletableFuture). */
    fun call(functionName: String, vararg args: Any?): Any? {
      definition.functions[functionName]?.let { return toJS(it(args.toList())) }
      val body = definition.asyncFunctions[functionName]
        ?: throw IllegalArgumentException("Module '${definition.name}' has no function '$functionName'")
      val promise = CompletableFuture<Any?>()
      scope.launch {
        try {
          promise.complete(toJS(body(args.toList())))
        } catch (e: Throwable) {
          promise.completeExceptionally(e)
        }
      }
      return promise
    }
  }

  private fun toJS(value: Any?): Any? = when (value) {
    is Unit -> null
    is Record -> value.javaClass.declaredFields
      .filter { it.isAnnotationPresent(Field::class.java) }
      .associate { it.isAccessible = true; it.name to it.get(value) }
    else -> value
  }
}
