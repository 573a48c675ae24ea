// Stand-in for Expo's Module: a native module defined through ModuleDefinition, able to send
// events to JavaScript.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    /** Set by the host that created the module. */
    internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        eventSink?.invoke(name, body)
    }
}
