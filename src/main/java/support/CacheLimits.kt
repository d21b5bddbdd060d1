package support

import android.content.ComponentCallbacks2

/** Memory cache limits for the image pipeline on a small device. */
data class CacheLimits(
  val bitmapBytes: Int,
  val entries: Int,
  val bitmapMaxEntryBytes: Int,
  val encodedBytes: Int,
  val encodedMaxEntryBytes: Int,
) {
  companion object {
    /** Devices with more RAM than this keep the image pipeline's defaults. */
    const val SMALL_DEVICE_MAX_RAM = 2L * 1024 * 1024 * 1024
    /** The bitmap cache's share of the memory class. */
    const val BITMAP_SHARE_DIVISOR = 8
    /** The encoded cache's share of the bitmap cache. */
    const val ENCODED_SHARE_DIVISOR = 2
    const val MAX_ENTRIES = 128
    /** One entry's share of its cache. */
    const val ENTRY_SHARE_DIVISOR = 4
    /** The lowest trim level that clears the memory caches. */
    const val CLEAR_FROM_LEVEL = ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW

    /** Limits for a device with [totalMemory] bytes of RAM and a [memoryClass] in MB, or null. */
    fun forDevice(totalMemory: Long, memoryClass: Int): CacheLimits? {
      if (totalMemory <= 0 || memoryClass <= 0 || totalMemory > SMALL_DEVICE_MAX_RAM) return null
      val bitmapBytes = memoryClass * 1024 * 1024 / BITMAP_SHARE_DIVISOR
      val encodedBytes = bitmapBytes / ENCODED_SHARE_DIVISOR
      return CacheLimits(
        bitmapBytes, MAX_ENTRIES, bitmapBytes / ENTRY_SHARE_DIVISOR,
        encodedBytes, encodedBytes / ENTRY_SHARE_DIVISOR)
    }

    fun shouldClear(level: Int): Boolean = level >= CLEAR_FROM_LEVEL
  }
}
