/*
 * Starts the application under Robolectric and checks from logged messages that the release level,
 * React Native loading and the Expo notice happen in that order. It then sets up MainActivity,
 * checks its theme, and checks that back finishes it as the task's root.
 */
package com.garvano.stereo.bench.calibrate

import com.facebook.react.ReactApplication
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(org.robolectric.RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndBackFinishesTheRootActivity() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        // Logs become tag and message pairs. indexOf gives -1 for a missing entry, so the check
        // needs every index to be 0 or more and the indexes to be already sorted.
        val logs = ShadowLog.getLogs().map { it.tag to it.msg }
        // React Native is loaded after the release level is set, and Expo is told after that.
        val order = listOf("ReactNative" to "release level STABLE",
            "ReactNative" to "React Native loaded for ${app.packageName}",
            "Expo" to "application created: ${MainApplication::class.java.name}").map { logs.indexOf(it) }
        assertTrue("$logs", order.all { it >= 0 } && order == order.sorted())

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The activity runs with AppTheme.
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        assertTrue(activity.isTaskRoot)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // The module the host created stops following the recorder state.
        (app as ReactApplication).reactHost.destroy()
    }
}
