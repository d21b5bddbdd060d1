package support

import android.app.Application
import android.content.Context
import android.util.Log

import com.norbevex.music.tv.UnexpectedProcessDeath

/** Logs trim levels and reports a previous process that died without exiting through [ExitHelper]. */
object MemoryMonitor {
  private const val TAG = "AparatMemory"
  private const val PREFS = "memory_monitor"
  private const val RUNNING = "running"
  private const val LAST_TRIM = "last_trim_level"

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun install(app: Application) {
    val prefs = prefs(app)
    if (prefs.getBoolean(RUNNING, false)) {
      val level = if (prefs.contains(LAST_TRIM)) prefs.getInt(LAST_TRIM, 0).toString() else "none"
      Log.w(TAG, "previous process died", UnexpectedProcessDeath("last trim level: $level"))
    }
    prefs.edit().putBoolean(RUNNING, true).remove(LAST_TRIM).commit()
  }

  fun onTrimMemory(app: Application, level: Int) {
    Log.i(TAG, "trim level $level")
    prefs(app).edit().putInt(LAST_TRIM, level).commit()
  }

  /** Called by [ExitHelper] before it ends the process. */
  fun markCleanExit(context: Context) {
    prefs(context).edit().putBoolean(RUNNING, false).commit()
  }
}
