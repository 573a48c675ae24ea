// Stand-in for React Native's ReactActivityDelegate: loads the app's root component into the
// activity through the application's ReactHost and forwards the activity's lifecycle to it.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
    open val activity: Activity,
    open val mainComponentName: String?,
) {
    protected open val reactHost: ReactHost
        get() = (activity.application as ReactApplication).reactHost

    open fun onCreate(savedInstanceState: Bundle?) {
        mainComponentName?.let { reactHost.startSurface(activity, it) }
    }

    open fun onResume() = reactHost.onHostResume(activity)

    open fun onPause() = reactHost.onHostPause(activity)

    open fun onDestroy() = reactHost.onHostDestroy(activity)

    /** JavaScript handles no back press here, so the activity's default runs. */
    open fun onBackPressed(): Boolean = false
}
