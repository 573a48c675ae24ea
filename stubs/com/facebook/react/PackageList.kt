// Stand-in for the PackageList that React Native's autolinking generates: it names the app's
// native module packages, here the one Expo module of this app.
package com.facebook.react

import android.app.Application
import expo.modules.kotlin.modules.Module
import expo.modules.openrobotrecorder.OpenRobotRecorderModule

class PackageList(private val application: Application) {
    val packages: List<Class<out Module>>
        get() = listOf(OpenRobotRecorderModule::class.java)
}
