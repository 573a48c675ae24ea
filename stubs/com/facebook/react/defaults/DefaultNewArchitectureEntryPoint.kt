// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level set before React
// Native loads, and whether Fabric is on.
package com.facebook.react.defaults

import android.util.Log
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
        set(value) {
            field = value
            Log.i("ReactNative", "release level $value")
        }

    @JvmStatic
    val fabricEnabled: Boolean
        get() = true
}
