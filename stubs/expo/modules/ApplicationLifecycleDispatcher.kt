// Stand-in for Expo's ApplicationLifecycleDispatcher, which tells Expo packages about the
// application's lifecycle; no package of this app listens, so it records the calls in the log.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import android.util.Log

object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {
        Log.i("Expo", "application created: ${application.javaClass.name}")
    }

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
        Log.i("Expo", "configuration changed: ${newConfig.orientation}")
    }
}
