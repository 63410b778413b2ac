/*
 * Copies a bundled "<name>.lsf" asset into a "firmwares" folder and returns the copied File, or
 * null if any step throws. createFolderPath picks the app's external files directory, or the
 * internal files directory when external storage isn't mounted or has no directory. It then
 * appends the folder with a trailing separator and creates the folder if it is missing.
 */
package main.com.reactnativedevicessdk

import android.content.res.AssetManager
import android.os.Environment
import com.facebook.react.bridge.ReactContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object FileUtil {
    fun copyAssetsFile(context: ReactContext, assetManager: AssetManager, fileName: String): File? {
        return try {
            val filesDirPath = createFolderPath(context, "firmwares")
            // For example, fileName "fw" reads asset "fw.lsf" and writes ".../firmwares/fw.lsf".
            val assetName = "$fileName.lsf"
            // Both streams are closed whether the copy ends or throws.
            assetManager.open(assetName).use { input: InputStream ->
                FileOutputStream(filesDirPath + assetName).use { output ->
                    val buffer = ByteArray(1024)
                    var length: Int
                    // read returns -1 at end of stream. The also block stores the count so that
                    // only the bytes just read are written.
                    while (input.read(buffer).also { length = it } != -1) {
                        output.write(buffer, 0, length)
                    }
                    output.flush()
                }
            }
            File(filesDirPath + assetName)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun createFolderPath(context: ReactContext, filePath: String): String? {
        var path: String? = null
        try {
            val state = Environment.getExternalStorageState()
            val buffer = StringBuffer()
            if (state == Environment.MEDIA_MOUNTED) {
                // getExternalFilesDir can return null even when storage is mounted, so filesDir is
                // used then.
                buffer.append((context.getExternalFilesDir(null) ?: context.filesDir).absolutePath + File.separator)
            } else {
                buffer.append(context.filesDir.absolutePath + File.separator)
            }
            buffer.append(filePath + File.separator)
            val file = File(buffer.toString())
            if (!file.exists()) {
                // mkdirs also creates any missing parent folders.
                file.mkdirs()
            }
            path = buffer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Stays null if building or creating the folder threw.
        return path
    }
}
