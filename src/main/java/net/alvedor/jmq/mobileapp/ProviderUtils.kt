package net.alvedor.jmq.mobileapp

import android.content.ContentValues
import android.content.Context
import android.net.Uri

/**
 * 通过 MessageProvider 读写消息服务的配置，服务与页面共用同一份数据
 */
object ProviderUtils {

    private fun uri(context: Context): Uri = Uri.parse("content://${context.packageName}.provider")

    fun putString(context: Context, key: String, value: String) {
        val values = ContentValues()
        values.put("key", key)
        values.put("value", value)
        context.contentResolver.insert(uri(context), values)
    }

    fun putInt(context: Context, key: String, value: Int) = putString(context, key, value.toString())

    fun getString(context: Context, key: String): String? {
        context.contentResolver.query(uri(context), arrayOf(key), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }

    /**
     * Yields 0 when no value is found, but throws NumberFormatException when the stored text is
     * not a number.
     */
    fun getInt(context: Context, key: String): Int = getString(context, key)?.toInt() ?: 0
}
