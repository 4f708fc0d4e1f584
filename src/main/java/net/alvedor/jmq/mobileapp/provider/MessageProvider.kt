/*
 * Exposes one private SharedPreferences file as a string key-value store through the
 * ContentProvider interface, ignoring the URI throughout. query returns a single-row cursor
 * holding the value, insert writes a key/value pair, and delete removes a key; getType and update
 * do nothing.
 */
package net.alvedor.jmq.mobileapp.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class MessageProvider : ContentProvider() {

    /**
     * Preferences file name; query, insert and delete all use it so they read and write the same
     * store.
     */
    val KEY = "JMQ_IM_CONFIG"

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Without a projection there is no key to look up, so null is returned instead of a
        // cursor.
        if (projection == null) return null

        // The single column is named "key" but carries the value; a missing preference still
        // yields one row, with a null cell.
        val matrix = MatrixCursor(arrayOf("key"))

        // The first projection entry is the preference key to read
        matrix.addRow(
            arrayOf(
                context!!.getSharedPreferences(KEY, Context.MODE_PRIVATE)
                    .getString(projection[0], null)
            )
        )
        return matrix
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values == null) return null
        // The "key" entry names the preference and the "value" entry is the string stored under
        // it.
        val key: String = values.getAsString("key")
        val value: String = values.getAsString("value")
        // commit writes synchronously, so a query issued right after insert already sees the new
        // value.
        context!!.getSharedPreferences(KEY, Context.MODE_PRIVATE)
            .edit().putString(key, value).commit()
        return null
    }

    /**
     * The selection string is the preference key to remove; the result is always 0, and a null
     * context skips the removal.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        context?.getSharedPreferences(KEY, Context.MODE_PRIVATE)?.edit()?.remove(selection)
            ?.commit().let { 0 }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0

    override fun onCreate() = true
}
