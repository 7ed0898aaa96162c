/*
 * Stands in for the platform MediaStore in Robolectric tests. install registers a new provider
 * under the media authority, each with its own table. Every query, getType and openFile call
 * filters that table through where, using the uri's collection and trailing id. Rows arrive either
 * through insert via the content resolver or through addPicture, which also writes a real PNG to
 * disk.
 */
package app.gallery3

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The device's MediaStore for tests: a provider under the "media" authority over one files table,
 * filled with files the test writes. Image and video collections are views of that table by
 * media_type; files are opened from their _data path.
 */
class TestMediaStore : ContentProvider() {

    /**
     * create(null) gives an in-memory database that lives only as long as this provider. The
     * column names follow MediaStore's.
     */
    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT," +
                " bucket_display_name TEXT, date_added INTEGER, media_type INTEGER, mime_type TEXT," +
                " duration INTEGER, width INTEGER, height INTEGER)"
        )
    }

    override fun onCreate() = true

    private fun where(uri: Uri, selection: String?): Pair<String?, Array<String>?> {
        val parts = mutableListOf<String>()
        val args = mutableListOf<String>()
        when {
            uri.path!!.contains("/images/") -> parts += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            uri.path!!.contains("/video/") -> parts += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        }
        uri.lastPathSegment?.toLongOrNull()?.let { parts += "_id = ?"; args += it.toString() }
        // Wrapped in parentheses so an OR inside the caller's selection cannot escape the ANDs
        // before it.
        if (!selection.isNullOrEmpty()) parts += "($selection)"
        return (if (parts.isEmpty()) null else parts.joinToString(" AND ")) to args.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection)
        return db.query("files", projection, clause, args, null, null, sortOrder)
    }

    /**
     * Returns null when no row matches the uri.
     */
    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }
        // The descriptor is read-only whatever mode asks for.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The new row id is appended to the uri it was inserted under, so an insert on the Files uri
     * returns a Files uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("files", null, values))

    /**
     * No rows are ever changed or removed; both calls report 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    /** Writes a real PNG of the given size and lists it in the store; returns its Images uri. */
    fun addPicture(dir: File, name: String, album: String, dateAdded: Long, width: Int = 8, height: Int = 6): Uri {
        val file = File(dir, name).apply { parentFile?.mkdirs() }
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        val id = db.insert("files", null, ContentValues().apply {
            put("_data", file.path); put("_display_name", name); put("title", name)
            put("bucket_display_name", album); put("date_added", dateAdded)
            put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE); put("mime_type", "image/png")
            put("width", width); put("height", height)
        })
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    companion object {
        /**
         * Each call creates and registers a new instance, so earlier rows go with the old
         * provider.
         */
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
