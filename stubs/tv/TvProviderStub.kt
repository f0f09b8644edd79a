/*
 * Stand-in for the TV's launcher provider (stubs/tv), the content provider of android.media.tv that
 * holds the preview channels, their programs and the Watch Next row. TvHost registers it; it keeps
 * the rows in memory and answers the inserts, queries, updates, deletes and logo writes the app makes.
 */
package stubs.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class TvProviderStub : ContentProvider() {
    /** channel, preview_program and watch_next_program: rows by _id. */
    val tables = mapOf(
        "channel" to LinkedHashMap<Long, ContentValues>(),
        "preview_program" to LinkedHashMap(),
        "watch_next_program" to LinkedHashMap(),
    )
    private var nextId = 1L

    override fun onCreate() = true

    private fun table(uri: Uri) = tables[uri.pathSegments.first()] ?: throw IllegalArgumentException("unknown $uri")

    private fun id(uri: Uri): Long? = uri.pathSegments.getOrNull(1)?.toLongOrNull()

    private fun matching(uri: Uri): List<ContentValues> {
        val id = id(uri)
        val channel = uri.getQueryParameter("channel")?.toLongOrNull()
        return table(uri).values.filter { row ->
            (id == null || row.getAsLong("_id") == id) && (channel == null || row.getAsLong("channel_id") == channel)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        table(uri)[id] = ContentValues(values ?: ContentValues()).apply { put("_id", id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val rows = matching(uri)
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val rows = matching(uri)
        rows.forEach { row -> values?.let(row::putAll) }
        return rows.size
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val ids = matching(uri).map { it.getAsLong("_id") }
        ids.forEach { table(uri).remove(it) }
        // A channel takes its programs with it.
        if (uri.pathSegments.first() == "channel") tables.getValue("preview_program").values.removeIf { it.getAsLong("channel_id") in ids }
        return ids.size
    }

    /** channel/<id>/logo: the logo the app writes, kept as a file. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = logo(id(uri) ?: throw IllegalArgumentException("no channel in $uri"))
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    fun logo(channelId: Long) = File(context!!.cacheDir, "tv-provider/logo-$channelId.png")

    override fun getType(uri: Uri): String? = null
}
