// Stand-in for Expo's ExpoReactHostFactory and the React host it builds. The host creates the
// app's Expo modules from the package list, runs their OnCreate, calls their functions by name with
// JavaScript values (numbers as Double, checked against the declared argument types), hands
// sendEvent payloads to listeners, and creates and destroys the module views, as the app's
// JavaScript would.
package expo.modules

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.reflect.KClass
import kotlin.reflect.KType

object ExpoReactHostFactory {
    @JvmStatic
    fun getDefaultReactHost(context: Context, packageList: List<Class<out Module>>): ReactHost =
        ExpoReactHost(context, packageList)

    private class ExpoReactHost(
        context: Context,
        private val packageList: List<Class<out Module>>,
    ) : ReactHost {
        private val appContext = AppContext(context)
        private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
        private val listeners = HashMap<Pair<String, String>, MutableList<(Map<String, Any?>?) -> Unit>>()
        private var root: FrameLayout? = null

        private fun startRuntime() {
            if (modules.isNotEmpty()) return
            for (type in packageList) {
                val module = type.getDeclaredConstructor().newInstance()
                module.appContext = appContext
                val definition = module.definition()
                module.eventSink = { event, body -> emit(definition, event, body) }
                modules[definition.name] = module to definition
                definition.onCreate?.invoke()
                Log.i(TAG, "module ${definition.name} created")
            }
        }

        private fun emit(definition: ModuleDefinitionData, event: String, body: Map<String, Any?>?) {
            if (event !in definition.events) {
                Log.w(TAG, "${definition.name} sent undeclared event $event")
                return
            }
            listeners[definition.name to event]?.toList()?.forEach { it(body) }
        }

        private fun definition(module: String) =
            modules[module]?.second ?: throw IllegalArgumentException("Cannot find native module '$module'")

        override fun startSurface(activity: Activity, moduleName: String) {
            startRuntime()
            appContext.currentActivity = activity
            root = FrameLayout(activity).also { activity.setContentView(it) }
            Log.i(TAG, "surface $moduleName started in ${activity.javaClass.simpleName}")
        }

        override fun onHostResume(activity: Activity) {
            appContext.currentActivity = activity
        }

        override fun onHostPause(activity: Activity) = Unit

        override fun onHostDestroy(activity: Activity) {
            if (appContext.currentActivity === activity) appContext.currentActivity = null
        }

        // Unlike an Expo AsyncFunction, which runs off the JavaScript thread and answers through a
        // Promise, the body runs here on the caller's thread and its return value comes back
        // directly, so an exception reaches the caller as thrown.
        override fun callFunction(module: String, function: String, vararg args: Any?): Any? {
            startRuntime()
            val fn = definition(module).functions[function]
                ?: throw IllegalArgumentException("$module.$function is not a function")
            if (args.size != fn.argTypes.size) {
                throw IllegalArgumentException("$module.$function takes ${fn.argTypes.size} arguments, got ${args.size}")
            }
            val converted = Array(args.size) { i -> convert(fn.argTypes[i](), jsValue(args[i]), "$module.$function", i) }
            return fn.body(converted)
        }

        override fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
            startRuntime()
            listeners.getOrPut(module to event) { mutableListOf() } += listener
        }

        override fun mountView(module: String): View {
            val view = definition(module).view ?: throw IllegalArgumentException("$module has no view")
            val parent = root ?: throw IllegalStateException("no surface is running")
            val type = (view.type().classifier as KClass<*>).java
            val created = type.getConstructor(Context::class.java, AppContext::class.java)
                .newInstance(parent.context, appContext) as View
            parent.addView(created, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            return created
        }

        override fun unmountView(view: View) {
            root?.removeView(view)
            modules.values.mapNotNull { it.second.view }
                .firstOrNull { (it.type().classifier as KClass<*>).isInstance(view) }
                ?.onViewDestroys?.invoke(view)
        }

        override fun destroy() {
            modules.values.forEach { it.second.onDestroy?.invoke() }
            modules.clear()
            listeners.clear()
        }

        /** Numbers cross the bridge as Double, as JavaScript has only one number type. */
        private fun jsValue(value: Any?): Any? = if (value is Number) value.toDouble() else value

        private fun convert(type: KType, value: Any?, name: String, index: Int): Any? {
            if (value == null) {
                if (type.isMarkedNullable) return null
                throw IllegalArgumentException("Argument $index of $name cannot be null")
            }
            val kind = type.classifier as KClass<*>
            return when {
                // Only Int and Long are converted from the Double a number arrives as; a Float or
                // other numeric parameter fails the isInstance check and throws, where Expo
                // converts the number.
                kind == Int::class && value is Double -> value.toInt()
                kind == Long::class && value is Double -> value.toLong()
                kind.isInstance(value) -> value
                else -> throw IllegalArgumentException(
                    "Argument $index of $name: cannot convert ${value.javaClass.simpleName} to $type")
            }
        }
    }

    private const val TAG = "ExpoHost"
}
