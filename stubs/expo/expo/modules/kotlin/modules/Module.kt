/*
 * Stand-in for Expo modules core (the React Native / Expo host), not the real library: only the
 * Module base and the definition DSL members this project's module uses. A module describes itself
 * with ModuleDefinition { Name; Events; Function; AsyncFunction(..) Coroutine; OnCreate; OnDestroy }
 * and is run by expo.modules.kotlin.AppContext, which also plays the JavaScript side.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  /** Emits an event to the JavaScript listeners of this module (only events named in Events). */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.emit(this, name, body ?: emptyMap())
  }
}

class ModuleDefinitionData internal constructor(
  val name: String,
  internal val events: Set<String>,
  internal val functions: Map<String, (List<Any?>) -> Any?>,
  internal val asyncFunctions: Map<String, suspend (List<Any?>) -> Any?>,
  internal val onCreate: List<() -> Unit>,
  internal val onDestroy: List<() -> Unit>,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/**
 * Function arguments arrive as JavaScript passes them (String, Boolean, Double, Map, List, null);
 * a missing argument is null.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder internal constructor() {
  private var name: String? = null
  private val events = mutableSetOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args.getOrNull(0) as P0) }
  }

  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1) }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder { asyncFunctions[name] = it }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  internal fun build() = ModuleDefinitionData(
    checkNotNull(name) { "Module definition has no Name" },
    events, functions, asyncFunctions, onCreate, onDestroy,
  )
}

/** `AsyncFunction("x") Coroutine { p0: T -> ... }`: the body runs as a coroutine; JavaScript gets a promise. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class AsyncFunctionBuilder internal constructor(
  private val register: (suspend (List<Any?>) -> Any?) -> Unit,
) {
  infix fun <R, P0> Coroutine(body: suspend (P0) -> R) {
    register { args -> body(args.getOrNull(0) as P0) }
  }
}
