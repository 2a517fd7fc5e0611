/*
 * Stands in for the system document picker in Robolectric tests: a content provider serves
 * registered test files by name, and pick answers the activity's pending OPEN_DOCUMENT request
 * with content URIs for them. Tests call register first, then let the app launch the picker, then
 * call pick; the app's reads go back through query and openFile. The file map lives in the
 * companion, so it is shared by every provider instance and persists between tests until register
 * clears it.
 */
package com.brirovex.reader

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The system document picker's side, which the host provides on a device: serves test files by
 * name and answers the app's OPEN_DOCUMENT request with their URIs.
 */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true

    /**
     * Returns one row with the display name and byte length, the two columns the app reads to name
     * and size an import; an unregistered name makes getValue throw.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = files.getValue(uri.lastPathSegment!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    /**
     * The file is always opened read-only, whatever mode the caller asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "com.brirovex.reader.test.documents"
        /**
         * Keyed by the file's name, which is also the URI's last path segment; picking two files
         * with the same name keeps only the later one.
         */
        private val files = HashMap<String, File>()

        fun register() {
            // Clearing first stops files picked in an earlier test from still being served.
            files.clear()
            Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY)
        }

        /** Answers the picker that the activity just launched with these files. */
        fun pick(activity: Activity, vararg picked: File) {
            // Takes the next activity started for result; check fails loudly if that request was
            // not a document picker.
            val request = shadowOf(activity).nextStartedActivityForResult
            check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "no document picker was launched" }
            // Each file is registered as it is turned into a URI, so the provider can serve it by
            // the time the app reads the result.
            val uris = picked.map { f -> files[f.name] = f; Uri.parse("content://$AUTHORITY/${f.name}") }
            // The first URI seeds the ClipData and the rest are added as items, so any number of
            // picked files arrive as a multi-select result; picking none makes first throw.
            val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }
}
