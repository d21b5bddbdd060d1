package com.norbevex.music.tv

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.os.Process
import android.view.KeyEvent

import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier
import com.facebook.imagepipeline.cache.DefaultEncodedMemoryCacheParamsSupplier
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.facebook.react.shell.MainReactPackage

import host.RecordingContext
import host.nativeModules
import host.packagesOf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /** Starts MainApplication again, with Fresco not yet initialised, on a device of these figures. */
  private fun restart(totalMem: Long, memoryClass: Int) {
    val am = shadowOf(app.getSystemService(ActivityManager::class.java))
    am.setMemoryInfo(ActivityManager.MemoryInfo().also { it.totalMem = totalMem })
    am.setMemoryClass(memoryClass)
    // As in a new process: Fresco's statics as they start.
    Fresco.shutDown()
    Fresco::class.java.getDeclaredField("sIsInitialized").apply { isAccessible = true }.set(null, false)
    ImagePipelineFactory::class.java.getDeclaredField("sImagePipeline").apply { isAccessible = true }.set(null, null)
    app.onCreate()
  }

  private fun resumedActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun deathReports() = ShadowLog.getLogsForTag("AparatMemory").filter { it.throwable is UnexpectedProcessDeath }

  @Test
  fun startsApplicationAndActivity() {
    restart(0, 0)
    assertTrue(Fresco.hasBeenInitialized())
    val activity = resumedActivity()
    assertEquals("RESUMED", activity.lifecycle.currentState.name)
    assertEquals("AparatMusicTV", activity.reactActivityDelegate.mainComponentName)
  }

  @Test
  fun packagesCreateTheAppsModules() {
    val packages = packagesOf(app.reactNativeHost)
    assertTrue(packages.first() is MainReactPackage)
    assertEquals(
      listOf("KeepAwake", "SpeechRecognizer", "StoreLauncher", "TvChannels"),
      RecordingContext(app).nativeModules().map { it.name })
  }

  @Test
  fun imageCachesSizedOnSmallDevicesOnly() {
    restart(1L shl 30, 96)
    val config = Fresco.getImagePipeline().config
    val bitmap = config.bitmapMemoryCacheParamsSupplier.get()
    val encoded = config.encodedMemoryCacheParamsSupplier.get()
    val mb = 1024 * 1024
    assertEquals(
      listOf(12 * mb, 128, 12 * mb, 128, 3 * mb, 300_000L),
      with(bitmap) { listOf(maxCacheSize, maxCacheEntries, maxEvictionQueueSize, maxEvictionQueueEntries, maxCacheEntrySize, paramsCheckIntervalMs) })
    assertEquals(listOf(6 * mb, 128, 3 * mb / 2), with(encoded) { listOf(maxCacheSize, maxCacheEntries, maxCacheEntrySize) })

    restart(4L shl 30, 96)
    assertTrue(Fresco.getImagePipeline().config.bitmapMemoryCacheParamsSupplier is DefaultBitmapMemoryCacheParamsSupplier)
    assertTrue(Fresco.getImagePipeline().config.encodedMemoryCacheParamsSupplier is DefaultEncodedMemoryCacheParamsSupplier)
  }

  @Test
  fun trimClearsMemoryCachesFromRunningLow() {
    restart(0, 0)
    val cache = Fresco.getImagePipeline().bitmapMemoryCache
    val key = SimpleCacheKey("poster")
    val image = CloseableStaticBitmap.of(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), {}, ImmutableQualityInfo.FULL_QUALITY, 0)
    cache.cache(key, CloseableReference.of(image))?.close()
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
    assertTrue(cache.contains(key))
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    assertTrue(!cache.contains(key))
  }

  @Test
  fun reportsAProcessThatDiedWithoutExiting() {
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    app.onCreate()
    assertEquals(listOf("last trim level: 15"), deathReports().map { it.throwable.message })
  }

  @Test
  fun okEchoIsSwallowed() {
    val activity = resumedActivity()
    fun key(code: Int, action: Int, time: Long) = activity.dispatchKeyEvent(KeyEvent(time, time, action, code, 0))
    key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 0)
    key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, 20)
    assertTrue(key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, 40))
    assertTrue(key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP, 60))
    key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, 300)
    key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP, 320)
    assertEquals(
      listOf("dropped OK echo code=66 action=0 t=40 repeat=0", "dropped OK echo code=66 action=1 t=60 repeat=0"),
      ShadowLog.getLogsForTag("AparatKeys").map { it.msg })
  }

  @Test
  fun backExitsCleanly() {
    val activity = resumedActivity()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    app.onCreate()
    assertEquals(emptyList<Any>(), deathReports())
  }
}
