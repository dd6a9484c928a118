package com.learn.draw.sub.config

import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.data.TrainingAction
import com.learn.draw.sub.helper.entity.Training
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

/**
 * Sends multipart POST requests to cloud functions. A call counts as success only on HTTP 200 or,
 * in submitTraining, when there is nothing to send.
 */
object RemoteApi {
    fun submitTraining(data: Training): Boolean {
        val url = "${AppSettings.serverUrl}/draw?ak=YOUR_API_KEY"
        val boundary = "*****${System.currentTimeMillis()}*****"
        var connection: HttpURLConnection? = null
        var output: DataOutputStream? = null
        
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            
            connection.setRequestProperty("Connection", "Keep-Alive")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            
            output = DataOutputStream(connection.outputStream)
            
            // 解析笔迹数据，将每组点封装为单独的二进制数组
            val strokes = ArrayList<IntArray>()
            val points = SerializationUtil.bytesToInts(data.content)
            
            // The content must hold whole triples, at least two of them. Otherwise nothing is
            // written, no response is read, and true is returned.
            if (points.size >= 6 && points.size % 3 == 0) {
                var startIndex = 0
                // 按3个整数一组遍历，负值标记新的一笔，处理多笔
                for (i in 3 until points.size step 3) {
                    if (points[i] < 0) {
                        when (points[startIndex]) {
                            TrainingAction.STATE_REDO, TrainingAction.STATE_UNDO -> strokes.add(intArrayOf(points[startIndex]))
                            TrainingAction.STATE_NORMAL -> {
                                // The length runs from one marker triple to the next, so it is
                                // always a multiple of 3.
                                val strokeLength = i - startIndex
                                val strokeData = IntArray(strokeLength)
                                System.arraycopy(points, startIndex, strokeData, 0, strokeLength)
                                strokes.add(strokeData)
                            }
                            else -> {}
                        }
                        startIndex = i
                    }
                }
                
                // 处理最后一笔
                when (points[startIndex]) {
                    TrainingAction.STATE_REDO, TrainingAction.STATE_UNDO -> strokes.add(intArrayOf(points[startIndex]))
                    TrainingAction.STATE_NORMAL -> {
                        // The last stroke runs to the end of the array.
                        val strokeLength = points.size - startIndex
                        val strokeData = IntArray(strokeLength)
                        System.arraycopy(points, startIndex, strokeData, 0, strokeLength)
                        strokes.add(strokeData)
                    }
                    else -> {}
                }
                
                // 写入元数据字段
                val metaData = arrayOf(
                    "locale=" + AppSettings.instance.countryCode,
                    "target=" + data.name,
                    "count=" + strokes.size
                )
                for (i in metaData.indices) {
                    output!!.writeBytes("--$boundary\r\n")
                    val fields = metaData[i].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    output.writeBytes("Content-Disposition: form-data; name=\"" + fields[0] + "\"\r\n")
                    output.writeBytes("Content-Type: text/plain" + "\r\n")
                    output.writeBytes("\r\n")
                    output.writeBytes(fields[1])
                    output.writeBytes("\r\n")
                }
                
                // 写入笔迹数据文件
                for (i in strokes.indices) {
                    // Part names are 0-based indexes, matching the "count" field.
                    val fieldName = Integer.toString(i)
                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fieldName\"\r\n")
                    output.writeBytes("Content-Type: application/octet-stream" + "\r\n")
                    output.writeBytes("Content-Transfer-Encoding: binary" + "\r\n")
                    output.writeBytes("\r\n")
                    val strokeData = strokes[i]
                    // Each int takes 4 big-endian bytes, so a 6-int stroke sends 24 bytes.
                    val buffer = ByteBuffer.allocate(strokeData.size * 4)
                    for (value in strokeData) {
                        buffer.putInt(value)
                    }
                    val bytes = buffer.array()
                    output.write(bytes, 0, bytes.size)
                    output.writeBytes("\r\n")
                }
                
                output.writeBytes("--$boundary--\r\n")
                output.flush()
                output.close()
                // Reading responseCode sends the request and waits for the status.
                return if (connection.responseCode == 200) {
                    connection.disconnect()
                    output.close()
                    true
                } else {
                    connection.disconnect()
                    output.close()
                    false
                }
            }
            
            connection.disconnect()
            output.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            connection?.disconnect()
            output?.close()
            return false
        } catch (e: Throwable) {
            connection?.disconnect()
            output?.close()
            throw e
        }
    }

    fun submitWords(words: String): Boolean {
        val url = "${AppSettings.serverUrl}/skip?ak=YOUR_API_KEY"
        val boundary = "*****${System.currentTimeMillis()}*****"
        var connection: HttpURLConnection? = null
        var output: DataOutputStream? = null
        
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Only the status code is read, never the body.
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            
            connection.setRequestProperty("Connection", "Keep-Alive")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            
            output = DataOutputStream(connection.outputStream)
            output.writeBytes("--" + boundary + "\r\n")
            output.writeBytes("Content-Disposition: form-data; name=\"words\"" + "\r\n")
            output.writeBytes("Content-Type: text/plain" + "\r\n")
            output.writeBytes("\r\n")
            output.writeBytes(words)
            output.writeBytes("\r\n")
            output.writeBytes("--$boundary--\r\n")
            output.flush()
            output.close()
            
            return if (connection.responseCode == 200) {
                connection.disconnect()
                output.close()
                true
            } else {
                connection.disconnect()
                output.close()
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            connection?.disconnect()
            output?.close()
            return false
        } catch (e: Throwable) {
            connection?.disconnect()
            output?.close()
            throw e
        }
    }
}
