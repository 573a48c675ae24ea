// Stand-in for React Native's ReactNativeApplicationEntryPoint, which loads React Native's native
// libraries; here it only records that the application asked for it.
package com.facebook.react

import android.content.Context
import android.util.Log

object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(context: Context) {
        Log.i("ReactNative", "React Native loaded for ${context.packageName}")
    }
}
