// The host's part at start, run as `mvn -q test -Dtest=Launcher`: under Robolectric, Android
// creates MainApplication from the manifest and brings MainActivity to RESUMED. No JavaScript runs.
package host

import com.norbevex.music.tv.MainActivity
import com.norbevex.music.tv.MainApplication

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    TvProviderStandIn.install(app)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("${activity.javaClass.name} ${activity.lifecycle.currentState} " +
      "component=${activity.reactActivityDelegate.mainComponentName}")
    println("native modules: ${RecordingContext(app).nativeModules().joinToString { it.name }}")
  }
}
