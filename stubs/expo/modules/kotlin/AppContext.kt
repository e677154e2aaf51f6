// Stand-in for expo-modules-core, which is served only as Kotlin sources that need React Native's
// native runtime: the host's context that a module reads. Called members only.
package expo.modules.kotlin

import android.content.Context

class AppContext {
    /** The Android context that the host hands in; null until it has one. */
    var reactContext: Context? = null
}
