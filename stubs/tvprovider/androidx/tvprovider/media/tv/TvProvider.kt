// Replacement for androidx.tvprovider, which no reachable registry serves: the members this app
// calls, handing on to Android's own android.media.tv.TvContract.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

/** A TV provider row, held as the provider's columns. */
abstract class TvRow(private val values: ContentValues) {
  val id: Long get() = values.getAsLong(BaseColumns._ID) ?: -1L
  val internalProviderId: String? get() = values.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)

  fun toContentValues(): ContentValues = ContentValues(values)

  /** Puts each setter's column into [values]. */
  abstract class Builder<B : Builder<B>> {
    protected val values = ContentValues()

    @Suppress("UNCHECKED_CAST")
    protected fun put(block: ContentValues.() -> Unit): B = apply { values.block() } as B

    fun setInternalProviderId(id: String) = put { put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, id) }
  }

  internal companion object {
    /**
     * cursorRowToContentValues stores every non-blob column as a string, so later typed reads such
     * as getAsLong parse text; the library's fromCursor instead reads each known column with its
     * typed getter and drops other columns.
     */
    fun read(cursor: Cursor) = ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) }
  }
}

class Channel private constructor(values: ContentValues) : TvRow(values) {
  class Builder : TvRow.Builder<Builder>() {
    fun setType(type: String) = put { put(TvContract.Channels.COLUMN_TYPE, type) }
    fun setDisplayName(name: String) = put { put(TvContract.Channels.COLUMN_DISPLAY_NAME, name) }
    fun setAppLinkIntentUri(uri: Uri) = put { put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString()) }
    fun build() = Channel(values)
  }

  companion object {
    @JvmStatic fun fromCursor(cursor: Cursor) = Channel(read(cursor))
  }
}

/** The columns that preview and watch-next programs share. */
abstract class ProgramBuilder<B : ProgramBuilder<B>> : TvRow.Builder<B>() {
  fun setType(type: Int) = put { put(TvContract.PreviewPrograms.COLUMN_TYPE, type) }
  fun setTitle(title: String) = put { put(TvContract.PreviewPrograms.COLUMN_TITLE, title) }
  fun setDescription(text: String) = put { put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, text) }
  fun setIntentUri(uri: Uri) = put { put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri.toString()) }
  fun setPosterArtUri(uri: Uri) = put { put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()) }
  fun setPosterArtAspectRatio(ratio: Int) = put { put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio) }
  fun setDurationMillis(ms: Int) = put { put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, ms) }
  fun setLastPlaybackPositionMillis(ms: Int) = put { put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, ms) }
}

class PreviewProgram private constructor(values: ContentValues) : TvRow(values) {
  class Builder : ProgramBuilder<Builder>() {
    fun setChannelId(id: Long) = put { put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, id) }
    fun build() = PreviewProgram(values)
  }

  companion object {
    @JvmStatic fun fromCursor(cursor: Cursor) = PreviewProgram(read(cursor))
  }
}

class WatchNextProgram private constructor(values: ContentValues) : TvRow(values) {
  class Builder : ProgramBuilder<Builder>() {
    fun setWatchNextType(type: Int) = put { put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type) }
    fun setLastEngagementTimeUtcMillis(ms: Long) =
      put { put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, ms) }
    fun build() = WatchNextProgram(values)
  }

  companion object {
    @JvmStatic fun fromCursor(cursor: Cursor) = WatchNextProgram(read(cursor))
  }
}

object ChannelLogoUtils {
  /** Writes [logo] as PNG to the channel's logo URI; false when that fails. */
  @JvmStatic
  fun storeChannelLogo(context: Context, channelId: Long, logo: Bitmap): Boolean = runCatching {
    context.contentResolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))!!
      .use { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }.getOrDefault(false)
}

object TvContractCompat {
  const val AUTHORITY = TvContract.AUTHORITY

  object Channels {
    const val TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW
    val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
  }

  object PreviewPrograms {
    const val TYPE_TRACK = TvContract.PreviewPrograms.TYPE_TRACK
    const val ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1
    val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
  }

  object WatchNextPrograms {
    const val TYPE_TRACK = TvContract.WatchNextPrograms.TYPE_TRACK
    const val ASPECT_RATIO_1_1 = TvContract.WatchNextPrograms.ASPECT_RATIO_1_1
    const val WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE
    const val WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
    val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
  }

  @JvmStatic fun buildChannelUri(channelId: Long): Uri = TvContract.buildChannelUri(channelId)
  @JvmStatic fun buildPreviewProgramUri(id: Long): Uri = TvContract.buildPreviewProgramUri(id)
  @JvmStatic fun buildPreviewProgramsUriForChannel(channelId: Long): Uri = TvContract.buildPreviewProgramsUriForChannel(channelId)
  @JvmStatic fun buildWatchNextProgramUri(id: Long): Uri = TvContract.buildWatchNextProgramUri(id)
  /**
   * Always delegates to TvContract, while the library's version does nothing below API 26.
   */
  @JvmStatic fun requestChannelBrowsable(context: Context, channelId: Long) = TvContract.requestChannelBrowsable(context, channelId)
}
