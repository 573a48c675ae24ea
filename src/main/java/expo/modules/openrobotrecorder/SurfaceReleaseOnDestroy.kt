/*
 * Releases a view's surface; any view that is not an OpenRobotRecorderView makes the cast throw.
 */
package expo.modules.openrobotrecorder

import android.view.View

class SurfaceReleaseOnDestroy : (View) -> Unit{
  override operator fun invoke(it: View) {
    (it as OpenRobotRecorderView).releaseSurface()
  }
}
