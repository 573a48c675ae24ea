// Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate that says
// whether Fabric renders the root.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
