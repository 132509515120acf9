// Stand-in for the base library's FileHelper (com.naver.ads.persistence.files): written from the callers in this project.
package com.naver.ads.persistence.files

import com.naver.ads.Nas
import org.json.JSONObject
import java.io.File

/** Text files in the app's files dir. Before Nas is initialized, writes fail and reads give null. */
object FileHelper {

    @JvmStatic
    fun writeFile(name: String, text: String): Boolean {
        val file = file(name) ?: return false
        return runCatching { file.writeText(text) }.isSuccess
    }

    @JvmStatic
    fun readText(name: String): String? = runCatching { file(name)?.takeIf { it.exists() }?.readText() }.getOrNull()

    @JvmStatic
    fun readFileAsJSONObject(name: String): JSONObject? =
        readText(name)?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun file(name: String): File? = Nas.getApplicationContextOrNull()?.let { File(it.filesDir, name) }
}
