/*
 * Builds the React Native host from the autolinked packages plus the app's own native packages,
 * and prepares process-wide services when the application starts. Start-up initialises device
 * info, memory monitoring and the native library loader, then configures Fresco once with RGB_565
 * bitmaps, downsampling and, when CacheLimits returns limits for this device, memory caches sized
 * from them. On each trim callback the memory monitor is told first, then the image pipeline's
 * memory caches are dropped for the levels CacheLimits selects.
 */
package com.norbevex.music.tv

import support.AppExitPackage
import support.CacheLimits
import support.DeviceInfo
import support.DeviceInfoPackage
import support.ImageCachePackage
import support.KeepAwakePackage
import support.KeyEventPackage
import support.MediaSessionPackage
import support.MemoryMonitor
import support.SpeechRecognizerPackage
import support.StoreLauncherPackage
import support.TvChannelsPackage
import support.VoiceSearchPackage

import android.app.Application
import android.graphics.Bitmap

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // PackageList yields the autolinked packages, and the app's own packages are appended
          // after them, so the list holds both sets.
          val packages = PackageList(this).packages
          packages.add(KeepAwakePackage())
          packages.add(SpeechRecognizerPackage())
          packages.add(StoreLauncherPackage())
          packages.add(DeviceInfoPackage())
          packages.add(KeyEventPackage())
          packages.add(AppExitPackage())
          packages.add(ImageCachePackage())
          packages.add(MediaSessionPackage())
          packages.add(VoiceSearchPackage())
          packages.add(TvChannelsPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
      }

  /**
   * Built from reactNativeHost, so it uses the same package list, entry module and flags.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // DeviceInfo is initialised before the cache sizing below reads its totalMemory and
    // memoryClass.
    DeviceInfo.init(this)
    MemoryMonitor.install(this)
    // The native loader is set up before Fresco is initialised further down.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Size the image pipeline's bitmap and encoded memory caches from the device's limits,
    // when there are any.
    if (!Fresco.hasBeenInitialized()) {
      val builder = ImagePipelineConfig.newBuilder(this)
          .setBitmapsConfig(Bitmap.Config.RGB_565)
          .setDownsampleEnabled(true)
      // When forDevice returns null, no suppliers are set and the pipeline keeps its default cache
      // sizes.
      CacheLimits.forDevice(DeviceInfo.totalMemory(), DeviceInfo.memoryClass())?.let { limits ->
        val bitmapCache = createCache(limits.bitmapBytes, limits.entries, limits.bitmapMaxEntryBytes)
        val encodedCache = createCache(limits.encodedBytes, limits.entries, limits.encodedMaxEntryBytes)
        // Each supplier returns the same params object it captured, so the limits stay fixed for
        // the life of the process.
        builder.setBitmapMemoryCacheParamsSupplier { bitmapCache }
        builder.setEncodedMemoryCacheParamsSupplier { encodedCache }
      }
      Fresco.initialize(this, builder.build())
    }
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    MemoryMonitor.onTrimMemory(this, level)
    if (CacheLimits.shouldClear(level)) {
      // Any exception from getting or clearing the pipeline is swallowed, so a trim callback never
      // fails because of it.
      runCatching { Fresco.getImagePipeline().clearMemoryCaches() }
    }
  }

  /**
   * The eviction queue gets the same byte and entry caps as the cache, and the params are
   * rechecked every 5 minutes, which is 300000 ms.
   */
  private fun createCache(bytes: Int, entries: Int, perEntryBytes: Int): MemoryCacheParams =
      MemoryCacheParams(
          bytes,
          entries,
          bytes,
          entries,
          perEntryBytes,
          TimeUnit.MINUTES.toMillis(5))
}
