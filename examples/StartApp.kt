/*
 * Boots the application under Robolectric and prints its class. It then logs each activity as it
 * is created, started and resumed while MainActivity is set up, and finally prints the captured
 * log lines from the React and Expo tags.
 */
package examples

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.garvano.stereo.bench.calibrate.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Starts the app under Robolectric and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // The callbacks are registered before buildActivity so that MainActivity's own create,
        // start and resume are reported. The other lifecycle steps are ignored.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) = println("activity created: ${a.javaClass.name}")
            override fun onActivityStarted(a: Activity) = println("activity started")
            override fun onActivityResumed(a: Activity) = println("activity resumed: ${a.javaClass.name}")
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
        // setup() drives the activity through create, start and resume, which fires the callbacks
        // above.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // ShadowLog holds every android.util.Log call made so far. Only the startup tags are kept.
        ShadowLog.getLogs().filter { it.tag in setOf("ReactNative", "Expo", "ExpoHost") }
            .forEach { println("log ${it.tag}: ${it.msg}") }
    }
}
