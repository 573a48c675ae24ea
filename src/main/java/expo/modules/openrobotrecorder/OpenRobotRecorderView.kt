package expo.modules.openrobotrecorder

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

import com.garvano.stereo.RecorderState

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Expo nézet az élőkép kirajzolásához. Egy beágyazott `SurfaceView`-t tartalmaz,
 * amelynek felületét a `RecorderState.previewSurface`-be teszi közzé.
 */
class OpenRobotRecorderView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext) {

    private var publishedSurface: Surface? = null

    private val preview = SurfaceView(context).apply {
        // Ne az ablak fölé kerüljön.
        setZOrderOnTop(false)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = publish(holder.surface)
            // Each change republishes, so the shared state points back at this view's surface even
            // if another view published its own in between.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
                publish(holder.surface)
            override fun surfaceDestroyed(holder: SurfaceHolder) = releaseSurface()
        })
    }

    init {
        setBackgroundColor(0xFF000000.toInt())
        addView(preview, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun publish(surface: Surface) {
        // Remembered so releaseSurface clears the shared slot only while it still holds this
        // instance's surface.
        publishedSurface = surface
        RecorderState.previewSurface = surface
    }

    /** Csak akkor töröljük, ha még ennek a példánynak a felülete van közzétéve — különben egy másik view által már beállított felületet törölnénk. */
    fun releaseSurface() {
        if (RecorderState.previewSurface === publishedSurface) {
            RecorderState.previewSurface = null
        }
        publishedSurface = null
    }

    override fun onDetachedFromWindow() {
        // Runs even if surfaceDestroyed already did. The identity check makes the second call
        // change nothing.
        releaseSurface()
        super.onDetachedFromWindow()
    }
}
