// Stand-in for the system's TV provider (authority android.media.tv), a host program that
// Robolectric lacks: channels, preview programs and watch-next programs kept in memory, and
// channel logos kept as files.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TvProviderStandIn : ContentProvider() {
  private val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()
  /**
   * One counter numbers rows in every table, so ids keep rising across channels and programs,
   * unlike the system TV provider, where each table numbers its own rows.
   */
  private var nextId = 1L

  override fun onCreate() = true

  override fun getType(uri: Uri): String? = null

  private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[0]) { sortedMapOf() }

  /** The rows [uri] names: one row, a channel's preview programs, or a whole table. */
  private fun rows(uri: Uri): List<ContentValues> {
    val table = table(uri)
    if (uri.pathSegments.size > 1) return listOfNotNull(table[ContentUris.parseId(uri)])
    val channel = uri.getQueryParameter("channel") ?: return table.values.toList()
    return table.values.filter { it.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel }
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = nextId++
    table(uri)[id] = ContentValues(values).apply { put(BaseColumns._ID, id) }
    return ContentUris.withAppendedId(uri, id)
  }

  /**
   * Projection, selection and sort order are ignored here, so every stored column comes back,
   * unlike the system TV provider, which applies them.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
    val rows = rows(uri)
    val columns = (listOf(BaseColumns._ID) + rows.flatMap { it.keySet() }).distinct()
    return MatrixCursor(columns.toTypedArray()).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
    rows(uri).onEach { it.putAll(values) }.size

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
    rows(uri).count { table(uri).remove(it.getAsLong(BaseColumns._ID)) != null }

  /** A channel's logo: channel/<id>/logo. */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = context!!.getFileStreamPath("tv-logo-${uri.pathSegments[1]}.png")
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
  }

  companion object {
    /** Registers the stand-in with Robolectric and declares a leanback device. */
    fun install(context: Context): TvProviderStandIn {
      val pm = shadowOf(context.packageManager)
      pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
      pm.addOrUpdateProvider(ProviderInfo().apply {
        authority = TvContract.AUTHORITY
        packageName = "com.android.providers.tv"
        name = TvProviderStandIn::class.java.name
      })
      return Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
    }
  }
}
