package com.norbevex.music.tv

import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap

import host.RecordingContext
import host.TvProviderStandIn
import host.awaitPromise
import host.module

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvChannelsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val tv = RecordingContext(app).module<TvChannelsModule>("TvChannels")
  private val watchNext = TvContract.WatchNextPrograms.CONTENT_URI
  private val title = TvContract.PreviewPrograms.COLUMN_TITLE

  private fun items(vararg names: String) = JavaOnlyArray.from(names.map {
    JavaOnlyMap.of("link", "aparatmusic://$it", "title", it, "subtitle", "by $it", "poster", "https://img/$it.jpg")
  })

  private fun entry(id: String, positionMs: Double) =
    JavaOnlyMap.of("id", id, "link", "aparatmusic://$id", "title", id, "positionMs", positionMs)

  private fun rows(uri: Uri): List<ContentValues> = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
    generateSequence { if (c.moveToNext()) ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) } else null }.toList()
  }

  private fun channelPrograms() =
    rows(TvContract.buildPreviewProgramsUriForChannel(rows(TvContract.Channels.CONTENT_URI).single().getAsLong(BaseColumns._ID)))

  @Test
  fun publishesAndClearsTheChannel() {
    TvProviderStandIn.install(app)
    assertEquals(true, awaitPromise { tv.publishChannel("Featured", items("a", "b"), it) })
    val channel = rows(TvContract.Channels.CONTENT_URI).single()
    assertEquals("Featured", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))
    assertEquals("aparat-music-recommendations", channel.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID))
    val logo = TvContract.buildChannelLogoUri(channel.getAsLong(BaseColumns._ID))
    assertTrue(app.contentResolver.openInputStream(logo)!!.use { it.readBytes() }.isNotEmpty())
    assertEquals(
      listOf("a" to "aparatmusic://a", "b" to "aparatmusic://b"),
      channelPrograms().map { it.getAsString(title) to it.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI) })

    assertEquals(true, awaitPromise { tv.publishChannel("Featured", items("c"), it) })
    assertEquals(listOf("c"), channelPrograms().map { it.getAsString(title) })
    assertEquals(true, awaitPromise { tv.clearChannel(it) })
    assertEquals(emptyList<Any>(), channelPrograms())
  }

  @Test
  fun keepsOnePlayNextEntry() {
    TvProviderStandIn.install(app)
    app.contentResolver.insert(watchNext, ContentValues().apply { put(title, "other app") })
    assertEquals(true, awaitPromise { tv.setPlayNext(entry("a", 5000.0), it) })
    assertEquals(true, awaitPromise { tv.setPlayNext(entry("b", 7000.0), it) })
    assertEquals(
      listOf(listOf("other app", null, null), listOf("b", 7000, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)),
      rows(watchNext).map {
        listOf(it.getAsString(title), it.getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS),
          it.getAsInteger(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE))
      })
    assertEquals(true, awaitPromise { tv.clearPlayNext(it) })
    assertEquals(listOf("other app"), rows(watchNext).map { it.getAsString(title) })
  }

  @Test
  fun refusesWithoutLeanbackOrWithBadItems() {
    TvProviderStandIn.install(app)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
    assertEquals(
      listOf(false, false, false, false, false),
      listOf<Any?>(
        awaitPromise { tv.isSupported(it) },
        awaitPromise { tv.publishChannel("Featured", items("a"), it) },
        awaitPromise { tv.clearChannel(it) },
        awaitPromise { tv.setPlayNext(entry("a", 1.0), it) },
        awaitPromise { tv.clearPlayNext(it) }))

    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    assertEquals(true, awaitPromise { tv.clearChannel(it) })
    assertEquals(true, awaitPromise { tv.publishChannel("Featured", items("a"), it) })
    val noLink = JavaOnlyArray.of(JavaOnlyMap.of("title", "x"))
    assertEquals(false, awaitPromise { tv.publishChannel("Featured", noLink, it) })
    assertEquals(listOf("a"), channelPrograms().map { it.getAsString(title) })

    assertEquals(true, awaitPromise { tv.setPlayNext(entry("a", 0.0), it) })
    assertEquals(false, awaitPromise { tv.setPlayNext(JavaOnlyMap.of("link", "aparatmusic://b"), it) })
    assertEquals(listOf("a"), rows(watchNext).map { it.getAsString(title) })
  }
}
