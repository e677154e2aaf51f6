// Stand-in for expo-modules-core's module definition (see AppContext.kt): it keeps the module's
// name, its functions by name and its OnDestroy body, so that a host can call a function with its
// arguments and tear the module down.
package expo.modules.kotlin.modules

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private var onDestroy: () -> Unit = {}

    init {
        body()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    // An extension, so that a lambda with no declared parameter resolves to the member above.
    @Suppress("UNCHECKED_CAST")
    fun <R, P0> ModuleDefinition.Function(name: String, body: (P0) -> R) {
        functions[name] = { args -> body(args[0] as P0) }
    }

    /** Calls the function of that name as the app's JavaScript would; unknown names throw. */
    fun call(name: String, vararg args: Any?): Any? {
        val function = functions[name] ?: throw IllegalArgumentException("No function $name")
        return function(args.toList())
    }

    /** Runs the module's OnDestroy body, as the host does when it tears the module down. */
    fun destroy() = onDestroy()
}
