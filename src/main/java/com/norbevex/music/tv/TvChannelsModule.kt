package com.norbevex.music.tv

import common.LogoRes

import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Publishes the featured list into the Android TV home-screen launcher.
 *
 * Two surfaces, both backed by the platform TV-Provider, both best-effort:
 *  - "Play Next" (watch-next) continue-watching row,
 *  - a "recommendations" channel in the channel-row launcher.
 *
 * Every method resolves to false on a device without TV support. All work runs
 * on a single dedicated worker thread, and the JS promise is always resolved.
 */
class TvChannelsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /** Single-thread daemon worker, shut down in [invalidate]. */
  private val worker: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "TvChannels").apply { isDaemon = true } }
  /**
   * Key the channel is matched by in the provider, so it must stay fixed or a second channel is
   * created on the next publish.
   */
  private val channelInternalId = "aparat-music-recommendations"
  /**
   * Channel id whose logo was last stored; -1 means none, so the first call always writes it.
   */
  private var logoStoredFor = -1L

  override fun getName() = "TvChannels"

  @ReactMethod
  fun isSupported(promise: Promise) {
    onWorker(promise) { supported() }
  }

  @ReactMethod
  fun publishChannel(title: String, items: ReadableArray, promise: Promise) {
    onWorker(promise) { publish(title, items) }
  }

  @ReactMethod
  fun clearChannel(promise: Promise) {
    onWorker(promise) {
      if (!supported()) return@onWorker false
      val channelId = findChannelId()
      // A channel that was never created has nothing to clear, so this counts as success.
      if (channelId == -1L) return@onWorker true // nothing published yet == cleared
      reactApplicationContext.contentResolver.delete(
        TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null)
      true
    }
  }

  /** Replaces the continue-watching entry with [item]. */
  @ReactMethod
  fun setPlayNext(item: ReadableMap, promise: Promise) {
    onWorker(promise) { playNext(item) }
  }

  @ReactMethod
  fun clearPlayNext(promise: Promise) {
    onWorker(promise) {
      if (!supported()) return@onWorker false
      deleteWatchNext(null)
      true
    }
  }

  /** Runs [block] on the worker, always resolving the promise, never throwing. */
  private fun onWorker(promise: Promise, block: () -> Boolean) {
    try {
      worker.execute {
        val result = try {
          // Any exception, including one from the provider, becomes false so the promise is
          // resolved exactly once.
          block()
        } catch (_: Throwable) {
          false
        }
        promise.resolve(result)
      }
    } catch (_: RejectedExecutionException) {
      promise.resolve(false)
    }
  }

  private fun supported(): Boolean =
    try {
      val pm = reactApplicationContext.packageManager
      // Both are needed: a leanback device without the TV provider would fail on every query.
      pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
          pm.resolveContentProvider(TvContractCompat.AUTHORITY, 0) != null
    } catch (_: Throwable) {
      false
    }

  /**
   * Finds the channel this module owns, creating it on first use. Matched by
   * internal provider id rather than a stored channel id.
   */
  private fun ensureChannel(title: String): Long {
    val resolver = reactApplicationContext.contentResolver

    // Looked up each time rather than cached, so a channel deleted by the user or launcher is
    // recreated.
    var channelId = findChannelId()
    val desired = Channel.Builder()
        .setType(TvContractCompat.Channels.TYPE_PREVIEW)
        .setDisplayName(title)
        .setInternalProviderId(channelInternalId)
        .setAppLinkIntentUri(Uri.parse("aparatmusic://"))
        .build()

    if (channelId != -1L) {
      // An existing channel is updated so a changed title reaches the launcher.
      resolver.update(TvContractCompat.buildChannelUri(channelId), desired.toContentValues(), null, null)
      storeLogo(channelId)
      return channelId
    }

    // A null insert result means the provider refused the row; -1 tells publish to give up.
    val uri = resolver.insert(TvContractCompat.Channels.CONTENT_URI, desired.toContentValues()) ?: return -1L
    channelId = ContentUris.parseId(uri)
    storeLogo(channelId)
    // Ask for the new channel to be shown in the launcher.
    try {
      TvContractCompat.requestChannelBrowsable(reactApplicationContext, channelId)
    } catch (_: Throwable) {
      // Best effort: the channel exists even if the request fails.
    }
    return channelId
  }

  /** Writes the brand logo to the channel once. */
  private fun storeLogo(channelId: Long) {
    // Skips re-encoding the bitmap on every publish for the same channel; a failed store leaves
    // the marker unchanged so the next call retries.
    if (logoStoredFor == channelId) return
    try {
      val drawable = ContextCompat.getDrawable(
        reactApplicationContext, LogoRes.logo) ?: return
      val bitmap =
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
          drawable.bitmap
        } else {
          // A drawable with no intrinsic size, such as a plain color, is drawn at 320x320 instead;
          // a square canvas is used in both cases.
          val size = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 320
          Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bmp ->
            drawable.setBounds(0, 0, size, size)
            drawable.draw(Canvas(bmp))
          }
        }
      if (ChannelLogoUtils.storeChannelLogo(reactApplicationContext, channelId, bitmap)) {
        logoStoredFor = channelId
      }
    } catch (_: Throwable) {
      // A missing logo must never break publishing the row itself.
    }
  }

  private fun findChannelId(): Long {
    val resolver = reactApplicationContext.contentResolver
    resolver.query(TvContractCompat.Channels.CONTENT_URI, null, null, null, null)?.use { cursor ->
      while (cursor.moveToNext()) {
        val channel = Channel.fromCursor(cursor)
        // Channels owned by other apps are skipped; only the first match is used.
        if (channel.internalProviderId == channelInternalId) return channel.id
      }
    }
    return -1L
  }

  /**
   * Replaces the channel contents atomically enough for a launcher row: insert
   * the fresh programs first, then drop the stale ones, so a partial failure
   * never leaves the row empty.
   */
  private fun publish(title: String, items: ReadableArray): Boolean {
    if (!supported()) return false
    return try {
      val resolver = reactApplicationContext.contentResolver
      val channelId = ensureChannel(title)
      if (channelId == -1L) return false

      // Snapshot the existing programs so we can delete them once the new set lands.
      val stale = ArrayList<Long>()
      // Read before inserting, so the new programs are never in this list and are never deleted
      // below.
      resolver.query(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)
          ?.use { cursor ->
            while (cursor.moveToNext()) stale.add(PreviewProgram.fromCursor(cursor).id)
          }

      var inserted = 0
      for (i in 0 until items.size()) {
        // Entries without a link can't be opened from the launcher, so they are dropped instead of
        // failing the whole publish.
        val item = items.getMap(i) ?: continue
        val link = item.getString("link") ?: continue
        val program = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(TvContractCompat.PreviewPrograms.TYPE_TRACK)
            .setTitle(item.getString("title") ?: "")
            .setIntentUri(Uri.parse(link))
            .setInternalProviderId(item.getString("id") ?: link)
            .apply {
              item.getString("subtitle")?.let { setDescription(it) }
              item.getString("poster")?.let {
                setPosterArtUri(Uri.parse(it))
                setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_1_1)
              }
            }
            .build()
        if (resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues()) != null) {
          inserted++
        }
      }

      // Only trim the old rows once the new ones are in — keeps the row non-empty.
      if (inserted > 0) {
        for (id in stale) resolver.delete(TvContractCompat.buildPreviewProgramUri(id), null, null)
      }
      // An empty items array therefore returns false and leaves the row as it was.
      inserted > 0
    } catch (_: Throwable) {
      false
    }
  }

  private fun playNext(item: ReadableMap): Boolean {
    if (!supported()) return false
    return try {
      val resolver = reactApplicationContext.contentResolver
      // Both link and id are checked before anything is deleted, so a bad item leaves the current
      // entry in place.
      val link = item.getString("link") ?: return false
      val id = item.getString("id") ?: return false
      // Only one continue-watching item at a time: replace, never accumulate.
      deleteWatchNext(null)

      // JS numbers arrive as doubles; a missing key gives -1, which the checks below treat like 0.
      val positionMs = if (item.hasKey("positionMs")) item.getDouble("positionMs").toLong() else -1L
      val watchNextType = if (positionMs > 0) TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE
          else TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT

      val program = WatchNextProgram.Builder()
          .setType(TvContractCompat.WatchNextPrograms.TYPE_TRACK)
          .setWatchNextType(watchNextType)
          .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
          .setTitle(item.getString("title") ?: "")
          .setIntentUri(Uri.parse(link))
          .setInternalProviderId(id)
          .apply {
            item.getString("subtitle")?.let { setDescription(it) }
            item.getString("poster")?.let {
              setPosterArtUri(Uri.parse(it))
              setPosterArtAspectRatio(TvContractCompat.WatchNextPrograms.ASPECT_RATIO_1_1)
            }
            // Durations and positions are truncated to Int, so values above about 24.8 days in
            // milliseconds overflow.
            if (item.hasKey("durationMs")) setDurationMillis(item.getDouble("durationMs").toInt())
            if (positionMs > 0) setLastPlaybackPositionMillis(positionMs.toInt())
          }
          .build()
      resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.toContentValues()) != null
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Removes watch-next entries that carry an internal provider id. With a null
   * id, removes them all; otherwise only those matching [onlyId].
   */
  private fun deleteWatchNext(onlyId: String?) {
    val resolver = reactApplicationContext.contentResolver
    resolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, null, null, null, null)?.use { cursor ->
      while (cursor.moveToNext()) {
        val program = WatchNextProgram.fromCursor(cursor)
        // A null internal provider id is taken as an entry this module did not write.
        val ours = program.internalProviderId != null
        if (!ours) continue // entries without an internal provider id are left alone
        if (onlyId != null && program.internalProviderId != onlyId) continue
        // Deleting while the cursor is open works because each row's id was already read from the
        // current position.
        resolver.delete(TvContractCompat.buildWatchNextProgramUri(program.id), null, null)
      }
    }
  }

  override fun invalidate() {
    // Queued tasks still run; only new submissions are rejected and resolve false.
    worker.shutdown()
    super.invalidate()
  }

}
