package support

import android.app.Activity
import android.content.Context
import android.os.Process

/** The app's way out: marks a clean exit, finishes the task and ends the process. */
object ExitHelper {
  fun exit(context: Context, activity: Activity) {
    MemoryMonitor.markCleanExit(context)
    activity.finishAffinity()
    Process.killProcess(Process.myPid())
  }
}
