/*
 * Publishes recent series episodes, picked from home-screen JSON, to the Android TV launcher as a
 * preview channel and as Watch Next entries. syncLatestSeries drives the flow: it selects items
 * from the parsed widgets, makes sure one channel tagged with CHANNEL_PROVIDER_ID exists, then
 * builds ContentValues keyed by post id and passes the existing rows and the desired keys to
 * LauncherProgramSync.sync, whose write and delete callbacks act on the TV provider. The channel
 * id is cached in SharedPreferences together with a schema version, and both ensureChannel and
 * currentChannelId fall back to a lookup by provider id when the cached id no longer resolves.
 * Each public entry point returns early below Android O and wraps its provider work in
 * runCatching.
 */
package com.daldeno

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log
import com.daldeno.nativescreen.home.HomeItem
import com.daldeno.nativescreen.home.HomeParser

object LeanbackHomeUpdater {
    private const val TAG = "DaldeNo/Leanback"
    /**
     * Name of the private SharedPreferences file that holds the cached channel id and the schema
     * version it was created under.
     */
    private const val PREFS = "filmkio_leanback"
    private const val KEY_SCHEMA_VERSION = "latest_series_schema_version"
    private const val KEY_CHANNEL_ID = "latest_series_channel_id"
    private const val CHANNEL_PROVIDER_ID = "filmkio_latest_series"
    /**
     * Raising this value makes the next ensureChannel delete every channel tagged with
     * CHANNEL_PROVIDER_ID and create a fresh one, because the stored version will then be lower.
     */
    private const val SCHEMA_VERSION = 4
    /**
     * Caps how many widget items are read, and is also the base for program weights, so the first
     * item gets weight 20 and the twentieth gets 1.
     */
    private const val MAX_PROGRAMS = 20
    private const val MAX_WATCH_NEXT_PROGRAMS = 5
    /**
     * Request code passed to startActivityForResult when an Activity asks the user to make the
     * channel browsable.
     */
    private const val REQUEST_CHANNEL_BROWSABLE = 7401
    /**
     * Tags Watch Next rows written here. replaceWatchNextPrograms uses the same prefix to pick out
     * its own rows from the shared table.
     */
    private const val WATCH_NEXT_PROVIDER_PREFIX = "filmkio_watch_next_latest_"

    fun isLatestSeriesChannelBrowsable(context: Context): Boolean {
        // Below O there are no preview channels, so nothing needs approval and true is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return runCatching {
            val appContext = context.applicationContext
            val channelId = currentChannelId(appContext)
            // No cached or discoverable channel yields -1, which is treated as not browsable. Any
            // provider exception also becomes false through getOrDefault.
            channelId > 0 && isChannelBrowsable(appContext, channelId)
        }.getOrDefault(false)
    }

    fun requestLatestSeriesChannelBrowsable(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            val appContext = context.applicationContext
            val channelId = currentChannelId(appContext)
            // currentChannelId only finds a channel; it never creates one, so a sync must have run
            // before this can succeed.
            if (channelId <= 0) {
                // This return and the one below leave requestLatestSeriesChannelBrowsable itself,
                // because runCatching is inline.
                Log.i(TAG, "No preview channel available for browsable request")
                return
            }
            if (isChannelBrowsable(appContext, channelId)) {
                Log.i(TAG, "Preview channel $channelId is already browsable")
                return
            }
            val intent = Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE).apply {
                putExtra(TvContract.EXTRA_CHANNEL_ID, channelId)
            }
            // An Activity can launch the system approval screen for a result. Any other context
            // goes through the TvContract helper instead.
            if (context is Activity) {
                @Suppress("DEPRECATION")
                context.startActivityForResult(intent, REQUEST_CHANNEL_BROWSABLE)
                Log.i(TAG, "Started browsable approval for preview channel $channelId with startActivityForResult")
            } else {
                TvContract.requestChannelBrowsable(context, channelId)
                Log.i(TAG, "Requested browsable approval for preview channel $channelId")
            }
        }.onFailure {
            Log.w(TAG, "Could not request latest-series channel browsable", it)
        }
    }

    /**
     * Only this method holds the object's lock, so two syncs cannot interleave their channel and
     * program queries, inserts and deletes. The browsable helpers do not take the lock.
     */
    @Synchronized
    fun syncLatestSeries(context: Context, homeJson: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i(TAG, "Skipping sync: preview channels require Android O+")
            return false
        }
        if (homeJson.isNullOrBlank()) {
            Log.i(TAG, "Skipping sync: home json is empty")
            return false
        }

        // Returns true only when both the channel and Watch Next report as many verified programs
        // as there are distinct post ids. Any exception is logged and becomes false.
        return runCatching {
            val appContext = context.applicationContext
            val items = pickLatestSeriesItems(homeJson)
            Log.i(TAG, "Selected ${items.size} latest-series items")
            // An empty selection returns before ensureChannel, so no channel is created and no
            // existing programs are pruned.
            if (items.isEmpty()) return@runCatching false
            val channelId = ensureChannel(appContext) ?: run {
                Log.w(TAG, "Could not create or find latest-series preview channel")
                return@runCatching false
            }
            val verifiedPrograms = replacePrograms(appContext, channelId, items)
            Log.i(TAG, "Synced $verifiedPrograms/${items.size} programs into channel $channelId")
            val verifiedWatchNext = replaceWatchNextPrograms(appContext, items)
            Log.i(TAG, "Synced $verifiedWatchNext/${items.take(MAX_WATCH_NEXT_PROGRAMS).size} Watch Next programs")
            // The distinct count includes a null post id as one value. For post ids 10, 10 and 12
            // the expected count is 2.
            val expectedMain = items.map { it.postId }.distinct().size
            // Watch Next only covers the first MAX_WATCH_NEXT_PROGRAMS items, so its expectation
            // is computed over that same prefix.
            val expectedWatchNext = items.take(MAX_WATCH_NEXT_PROGRAMS).map { it.postId }.distinct().size
            verifiedPrograms == expectedMain && verifiedWatchNext == expectedWatchNext
        }.getOrElse {
            Log.w(TAG, "Latest-series sync failed", it)
            false
        }
    }

    private fun pickLatestSeriesItems(homeJson: String): List<HomeItem> {
        val widgets = HomeParser.parseWidgets(homeJson)
        if (widgets.isEmpty()) {
            Log.i(TAG, "No home widgets found")
            return emptyList()
        }
        // The first choice is a widget whose lowercased type is in the fixed set, or a
        // seriescarousel whose title passes looksLikeLatestSeries. Failing that, the first
        // seriescarousel of any title is used.
        val target = widgets.firstOrNull { widget ->
            val type = widget.type.lowercase()
            type in setOf("lenzback", "leanback", "latestseries", "latest_series", "seriesupdates", "series_updates") ||
                (type == "seriescarousel" && looksLikeLatestSeries(widget.title.orEmpty()))
        } ?: widgets.firstOrNull { it.type.lowercase() == "seriescarousel" }
        Log.i(TAG, "Using widget type=${target?.type.orEmpty()} title=${target?.title.orEmpty()}")
        // When no widget matches, target is null and an empty list is returned. Otherwise at most
        // MAX_PROGRAMS data items are kept, in widget order.
        return target?.data?.take(MAX_PROGRAMS).orEmpty()
    }

    /**
     * True when the lowercased title contains any of several fixed substrings. Persian titles are
     * unaffected by lowercasing, so only the English words rely on it.
     */
    private fun looksLikeLatestSeries(title: String): Boolean {
        val normalized = title.lowercase()
        return normalized.contains("آپدیت") ||
            normalized.contains("بروز") ||
            normalized.contains("به روز") ||
            normalized.contains("قسمت") ||
            normalized.contains("latest") ||
            normalized.contains("update")
    }

    private fun ensureChannel(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Channels created by an older schema are dropped and rebuilt.
        if (prefs.getInt(KEY_SCHEMA_VERSION, 0) < SCHEMA_VERSION) {
            deleteExistingChannels(context)
            // The cached id is removed together with its channel, so the existing-id check below
            // cannot return a deleted row.
            prefs.edit().remove(KEY_CHANNEL_ID).putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION).apply()
        }

        val existingId = prefs.getLong(KEY_CHANNEL_ID, -1)
        // A cached id is trusted only while the provider still returns a row for it. Metadata and
        // logo are rewritten on every reuse.
        if (existingId > 0 && channelExists(context, existingId)) {
            updateChannelMetadata(context, existingId)
            writeChannelLogo(context, existingId)
            return existingId
        }

        // When the cache is missing or stale, a channel tagged with CHANNEL_PROVIDER_ID is adopted
        // and its id is cached again.
        val foundId = findChannel(context)
        if (foundId > 0) {
            prefs.edit().putLong(KEY_CHANNEL_ID, foundId).apply()
            updateChannelMetadata(context, foundId)
            writeChannelLogo(context, foundId)
            return foundId
        }

        val values = channelValues()
        // A null insert result, for example when the provider rejects the row, makes ensureChannel
        // return null and the sync fail.
        val uri = context.contentResolver.insert(TvContract.Channels.CONTENT_URI, values) ?: return null
        val newId = ContentUris.parseId(uri)
        Log.i(TAG, "Created preview channel $newId")
        prefs.edit().putLong(KEY_CHANNEL_ID, newId).putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION).apply()
        writeChannelLogo(context, newId)
        return newId
    }

    /**
     * Built fresh on each call, so creating a channel and updating its metadata write the same
     * type, name, description, provider tag and app link.
     */
    private fun channelValues(): ContentValues =
        ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, "آخرین آپدیت سریال\u200cها")
            put(TvContract.Channels.COLUMN_DESCRIPTION, "جدیدترین قسمت\u200cهای اضافه\u200cشده در فیلمکیو")
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, CHANNEL_PROVIDER_ID)
            // The app link is a fixed custom-scheme URI with no post id. Program rows carry their
            // own per-post intent URIs.
            put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, Uri.parse("filmkio://content").toString())
        }

    private fun updateChannelMetadata(context: Context, channelId: Long) {
        runCatching {
            val uri = TvContract.buildChannelUri(channelId)
            context.contentResolver.update(uri, channelValues(), null, null)
        }.onFailure {
            Log.w(TAG, "Could not update preview channel metadata", it)
        }
    }

    private fun deleteExistingChannels(context: Context) {
        val projection = arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
        runCatching {
            // All channels are scanned and filtered in code by provider id. A null cursor skips
            // the loop, and errors are only logged, so ensureChannel still goes on.
            context.contentResolver.query(TvContract.Channels.CONTENT_URI, projection, null, null, null)?.use { cursor ->
                val idIndex = cursor.getColumnIndex(TvContract.Channels._ID)
                val providerIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
                while (cursor.moveToNext()) {
                    if (idIndex >= 0 && providerIndex >= 0 && cursor.getString(providerIndex) == CHANNEL_PROVIDER_ID) {
                        val oldId = cursor.getLong(idIndex)
                        context.contentResolver.delete(TvContract.buildChannelUri(oldId), null, null)
                        Log.i(TAG, "Deleted old preview channel $oldId")
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "Could not delete old preview channels", it)
        }
    }

    private fun writeChannelLogo(context: Context, channelId: Long) {
        runCatching {
            // A missing drawable returns from writeChannelLogo without writing anything.
            val drawable = context.getDrawable(R.drawable.ic_launcher_channel_logo) ?: return
            val bitmap = drawableToBitmap(drawable, 192, 192)
            val uri = TvContract.buildChannelLogoUri(channelId)
            // The logo is written as a lossless PNG straight into the provider's logo stream for
            // this channel. A null stream skips the write.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        }.onFailure {
            Log.w(TAG, "Could not write preview channel logo", it)
        }
    }

    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        // A BitmapDrawable's own bitmap is returned at its native size, so width and height only
        // apply to other drawables, which are drawn into a new ARGB canvas.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
    }

    /**
     * Same lookup order as ensureChannel, but with no schema check and no insert. It returns -1
     * when nothing is found, and a found channel also gets its cache, metadata and logo refreshed.
     */
    private fun currentChannelId(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existingId = prefs.getLong(KEY_CHANNEL_ID, -1)
        if (existingId > 0 && channelExists(context, existingId)) return existingId
        val foundId = findChannel(context)
        if (foundId > 0) {
            prefs.edit().putLong(KEY_CHANNEL_ID, foundId).apply()
            updateChannelMetadata(context, foundId)
            writeChannelLogo(context, foundId)
            return foundId
        }
        return -1
    }

    private fun channelExists(context: Context, channelId: Long): Boolean {
        val uri = TvContract.buildChannelUri(channelId)
        // Any row for the id counts as existing. A null cursor counts as absent.
        context.contentResolver.query(uri, arrayOf(TvContract.Channels._ID), null, null, null).use { cursor ->
            return cursor?.moveToFirst() == true
        }
    }

    /**
     * Returns the id of the first row whose provider id equals CHANNEL_PROVIDER_ID, or -1 for no
     * match or a null cursor.
     */
    private fun findChannel(context: Context): Long {
        val projection = arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
        context.contentResolver.query(TvContract.Channels.CONTENT_URI, projection, null, null, null).use { cursor ->
            if (cursor == null) return -1
            val idIndex = cursor.getColumnIndex(TvContract.Channels._ID)
            val providerIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
            while (cursor.moveToNext()) {
                if (providerIndex >= 0 && cursor.getString(providerIndex) == CHANNEL_PROVIDER_ID && idIndex >= 0) {
                    return cursor.getLong(idIndex)
                }
            }
        }
        return -1
    }

    private fun isChannelBrowsable(context: Context, channelId: Long): Boolean {
        val uri = TvContract.buildChannelUri(channelId)
        context.contentResolver.query(uri, arrayOf(TvContract.Channels.COLUMN_BROWSABLE), null, null, null).use { cursor ->
            val index = cursor?.getColumnIndex(TvContract.Channels.COLUMN_BROWSABLE) ?: return false
            // Only a stored value of exactly 1 counts as browsable. A missing column or a missing
            // row gives false.
            return index >= 0 && cursor.moveToFirst() && cursor.getInt(index) == 1
        }
    }

    private fun replacePrograms(context: Context, channelId: Long, items: List<HomeItem>): Int {
        // Keys are post ids as strings, which are also written as COLUMN_CONTENT_ID. This is how
        // rows already in the channel are matched to desired entries.
        val desired = LinkedHashMap<String, ContentValues>()
        items.forEachIndexed { index, item ->
            val postId = item.postId ?: return@forEachIndexed
            if (postId <= 0L) return@forEachIndexed
            val title = item.title ?: item.faName ?: return@forEachIndexed
            val image = item.wallpaper ?: item.thumbnail ?: return@forEachIndexed
            // A repeated post id overwrites the values but keeps its first position in the
            // LinkedHashMap. For ids 10, 11, 10 the key order is 10 and 11, with 10 weighted 18
            // from index 2.
            desired[postId.toString()] = ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_TV_EPISODE)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, title)
                put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, buildDescription(item))
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, image)
                put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI, image)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, Uri.parse("filmkio://content/$postId").toString())
                // The v4 tag is written as a literal, separately from SCHEMA_VERSION.
                put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, "latest_series_v4_$postId")
                put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, postId.toString())
                put(TvContract.PreviewPrograms.COLUMN_WEIGHT, MAX_PROGRAMS - index)
                // Season and part are written exactly as received, blank strings included.
                // buildDescription drops blanks only from the text.
                item.season?.let { put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, it) }
                item.part?.let { put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, it) }
            }
        }
        if (desired.isEmpty()) return 0

        val rows = mutableListOf<LauncherProgramSync.Row>()
        val projection = arrayOf(
            TvContract.PreviewPrograms._ID,
            TvContract.PreviewPrograms.COLUMN_CONTENT_ID,
            TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID
        )
        // Every program already in this channel is a candidate for reuse or removal.
        context.contentResolver.query(TvContract.buildPreviewProgramsUriForChannel(channelId), projection, null, null, null).use { cursor ->
            if (cursor == null) return 0
            while (cursor.moveToNext()) {
                // The existing-row key is the stored content id, with null read as empty, so such
                // a row never matches a desired key.
                rows += LauncherProgramSync.Row(cursor.getLong(0), cursor.getString(1).orEmpty())
            }
        }

        return LauncherProgramSync.sync(
            existing = rows,
            desired = desired.keys.toList(),
            allowPrune = desired.size == items.map { it.postId }.distinct().size,
            write = { existingId, key ->
                try {
                    // Copied so the key's original values stay intact for the insert fallback
                    // below.
                    val values = ContentValues(desired.getValue(key))
                    if (existingId != null) {
                        // Keep the launcher's own engagement time on rows that already exist.
                        values.remove(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS)
                        val updated = context.contentResolver.update(
                            ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, existingId),
                            values,
                            null,
                            null
                        )
                        // When the update touches no row, for example because the launcher removed
                        // it, the full values are inserted and the new id is returned in place of
                        // the old one.
                        if (updated > 0) existingId else {
                            val inserted = context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, desired.getValue(key))
                            inserted?.let(ContentUris::parseId)
                        }
                    } else {
                        val inserted = context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values)
                        inserted?.let(ContentUris::parseId)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not sync launcher program", e)
                    // A failed write yields null for this key, which is what the sync helper gets
                    // from the write callback.
                    null
                }
            },
            delete = { rowId ->
                try {
                    // Delete errors are logged and swallowed, so the sync carries on with the
                    // remaining rows.
                    context.contentResolver.delete(ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, rowId), null, null)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not remove stale launcher program", e)
                }
            }
        )
    }

    private fun replaceWatchNextPrograms(context: Context, items: List<HomeItem>): Int {
        val desired = LinkedHashMap<String, ContentValues>()
        // Read once, so all entries in this batch share one base time.
        val now = System.currentTimeMillis()
        items.take(MAX_WATCH_NEXT_PROGRAMS).forEachIndexed { index, item ->
            val postId = item.postId ?: return@forEachIndexed
            if (postId <= 0L) return@forEachIndexed
            val title = item.title ?: item.faName ?: return@forEachIndexed
            val image = item.wallpaper ?: item.thumbnail ?: return@forEachIndexed
            desired[postId.toString()] = ContentValues().apply {
                put(TvContract.WatchNextPrograms.COLUMN_TYPE, TvContract.WatchNextPrograms.TYPE_TV_EPISODE)
                put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEW)
                put(TvContract.WatchNextPrograms.COLUMN_TITLE, title)
                put(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, buildDescription(item))
                put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, image)
                put(TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_URI, image)
                put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, Uri.parse("filmkio://content/$postId").toString())
                put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, "$WATCH_NEXT_PROVIDER_PREFIX$postId")
                put(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID, postId.toString())
                // Engagement time falls by one millisecond per position. With now 1000 the five
                // entries get 1000, 999, 998, 997 and 996, which keeps the first item most recent.
                put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, now - index)
                item.season?.let { put(TvContract.WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, it) }
                item.part?.let { put(TvContract.WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, it) }
            }
        }
        if (desired.isEmpty()) return 0

        val rows = mutableListOf<LauncherProgramSync.Row>()
        val projection = arrayOf(
            TvContract.WatchNextPrograms._ID,
            TvContract.WatchNextPrograms.COLUMN_CONTENT_ID,
            TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID
        )
        // The Watch Next table is shared, so only rows this app tagged are considered.
        context.contentResolver.query(TvContract.WatchNextPrograms.CONTENT_URI, projection, null, null, null).use { cursor ->
            if (cursor == null) return 0
            while (cursor.moveToNext()) {
                val provider = cursor.getString(2).orEmpty()
                // Rows whose provider id lacks the prefix are never passed on, so the delete
                // callback can only reach rows tagged here.
                if (!provider.startsWith(WATCH_NEXT_PROVIDER_PREFIX)) continue
                rows += LauncherProgramSync.Row(cursor.getLong(0), cursor.getString(1).orEmpty())
            }
        }

        return LauncherProgramSync.sync(
            existing = rows,
            desired = desired.keys.toList(),
            allowPrune = desired.size == items.take(MAX_WATCH_NEXT_PROGRAMS).map { it.postId }.distinct().size,
            write = { existingId, key ->
                try {
                    val values = ContentValues(desired.getValue(key))
                    if (existingId != null) {
                        // Keep the launcher's own engagement time on rows that already exist.
                        values.remove(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS)
                        val updated = context.contentResolver.update(
                            ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, existingId),
                            values,
                            null,
                            null
                        )
                        // When the update finds no row, the full desired values, including a fresh
                        // engagement time, are inserted and the new id is returned.
                        if (updated > 0) existingId else {
                            val inserted = context.contentResolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, desired.getValue(key))
                            inserted?.let(ContentUris::parseId)
                        }
                    } else {
                        val inserted = context.contentResolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values)
                        inserted?.let(ContentUris::parseId)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not sync launcher program", e)
                    null
                }
            },
            delete = { rowId ->
                try {
                    // As with the channel, a failed delete is only logged.
                    context.contentResolver.delete(ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, rowId), null, null)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not remove stale launcher program", e)
                }
            }
        )
    }

    private fun buildDescription(item: HomeItem): String {
        // Blank season or part values are left out. Non-blank ones are prefixed with a fixed
        // label.
        val seasonText = item.season?.takeIf { it.isNotBlank() }?.let { "فصل $it" }
        val partText = item.part?.takeIf { it.isNotBlank() }?.let { "قسمت $it" }
        // Present parts are joined with " • ". For season 2, part 5 and notif1 only, that gives
        // the labelled season, the labelled part and notif1. With nothing present the result is an
        // empty string.
        return listOfNotNull(seasonText, partText, item.notif1, item.notif2).joinToString(" • ")
    }
}
