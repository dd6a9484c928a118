/*
 * Provides blocking HTTP GET helpers on HttpURLConnection, and each timeout is used for both
 * connecting and reading. downloadFile streams a response into a temp file and then moves it over
 * the target. fetchString reads a whole body as UTF-8 text, and fetchJson parses that text.
 * Failures come back as false or null instead of being thrown, with stack traces printed.
 */
package com.ixtafen.util

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object HttpUtil {
    @JvmStatic
    fun downloadFile(
        url: String?,
        file: File,
        context: Context? = null,
        timeout: Int = 10000,
        callback: ((String) -> Unit)? = null
    ): Boolean {
        if (url == null) return false
        // With a context, the temp file is cacheDir/temp/<name>.temp; without one, it is <target
        // path>.temp. The target is touched only after the whole body has been written, so an
        // interrupted download leaves it as it was.
        val temp = context?.let {
            val temp = File(it.cacheDir, "temp")
            if (!temp.exists()) {
                temp.mkdirs()
            }
            File(temp, file.name + ".temp")
        } ?: File(file.absolutePath + ".temp")
        var connection: HttpURLConnection? = null
        var input: InputStream? = null
        var output: FileOutputStream? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            // The timeout is in milliseconds and is set as both the connect and read timeout.
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.doInput = true
            connection.doOutput = false
            connection.requestMethod = "GET"
            // A non-200 status returns false before any temp file is written and without calling
            // the callback.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return false
            }
            input = connection.inputStream
            output = FileOutputStream(temp)
            val buf = ByteArray(1024)
            var count = input.read(buf)
            while (count != -1) {
                output.write(buf, 0, count)
                output.flush()
                count = input.read(buf)
            }

            if (file.exists()) {
                file.delete()
            }
            // renameTo cannot move a file across file systems, as from the cache directory to
            // another volume. A failed rename therefore falls back to an overwriting copy,
            // followed by deleting the temp file.
            if (!temp.renameTo(file)) {
                temp.copyTo(file, true)
                temp.delete()
            }
            // The callback gets the bare URL on success and "url<tab>message" when an exception
            // occurs.
            callback?.invoke(url)
            return true
        } catch (e: Exception) {
            callback?.invoke("$url\t${e.message}")
            e.printStackTrace()
        } finally {
            connection?.disconnect()
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
            }
        }
        return false
    }

    @JvmStatic
    fun fetchString(urlStr: String, timeout: Int): String? {
        var connection: HttpURLConnection? = null
        var input: InputStream? = null
        var reader: InputStreamReader? = null
        var buf: BufferedReader? = null
        var data: String? = null
        try {
            connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.doInput = true
            connection.doOutput = false
            connection.requestMethod = "GET"
            // Any status other than 200, or any exception, leaves data null. The body is decoded
            // as UTF-8 whatever charset the server declares.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                input = connection.inputStream
                reader = InputStreamReader(input, "UTF-8")
                buf = BufferedReader(reader)
                val sb = StringBuilder()
                val buffer = CharArray(1024)
                var count = buf.read(buffer)
                while (count != -1) {
                    sb.append(buffer, 0, count)
                    count = buf.read(buffer)
                }
                data = sb.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
                reader?.close()
                buf?.close()
            } catch (e: IOException) {
            }
            connection?.disconnect()
        }
        return data
    }

    @JvmStatic
    fun fetchJson(urlStr: String, timeout: Int = 10000): JSONObject? {
        // Returns null both when the fetch fails and when the text is not a valid JSON object.
        val data = fetchString(urlStr, timeout) ?: return null
        var json: JSONObject? = null
        try {
            json = JSONObject(data)
        } catch (e: Exception) {
        }
        return json
    }
}
