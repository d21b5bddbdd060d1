package support

import android.app.ActivityManager
import android.content.Context

/** The device's total RAM and the app's memory class, read once at start. */
object DeviceInfo {
  private var totalMemory = 0L
  private var memoryClass = 0

  fun init(context: Context) {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    totalMemory = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.totalMem
    memoryClass = am.memoryClass
  }

  /** Total RAM in bytes, 0 before [init]. */
  fun totalMemory(): Long = totalMemory

  /** The app's memory class in MB, 0 before [init]. */
  fun memoryClass(): Int = memoryClass
}
