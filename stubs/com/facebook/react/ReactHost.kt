// Stand-in for React Native's ReactHost. The JavaScript runtime and renderer cannot run here, so
// the host offers what the app's JavaScript would do with its native modules: call a function by
// name, listen to events, and mount and unmount a module's view.
package com.facebook.react

import android.app.Activity
import android.view.View

interface ReactHost {
    /** Shows the root component [moduleName] in [activity], starting the runtime on first use. */
    fun startSurface(activity: Activity, moduleName: String)

    fun onHostResume(activity: Activity)

    fun onHostPause(activity: Activity)

    fun onHostDestroy(activity: Activity)

    /** Calls [function] of native module [module] with JavaScript values; returns its result. */
    fun callFunction(module: String, function: String, vararg args: Any?): Any?

    /** Subscribes to [event] of native module [module]. */
    fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit)

    /** Mounts the view of native module [module] in the root component. */
    fun mountView(module: String): View

    fun unmountView(view: View)

    /** Tears the runtime down, destroying the native modules. */
    fun destroy()
}
