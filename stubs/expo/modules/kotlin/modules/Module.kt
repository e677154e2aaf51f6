// Stand-in for expo-modules-core's Module (see AppContext.kt): a module that the host creates, hands
// its context to, and asks for its definition. Called members only.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    var appContext = AppContext()

    abstract fun definition(): ModuleDefinition
}
