package com.solraria.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun downloadOnlinePatternsFromManifest(
    context: Context,
    manifestUrl: String
): Pair<List<OnlinePattern>, String> = withContext(Dispatchers.IO) {
    // A manifest fetch or parse failure is not caught, so the whole call throws and nothing is
    // saved.
    val manifestText = URL(manifestUrl).readText()
    val rows = parseOnlinePatternManifest(manifestText)

    val downloaded = mutableListOf<OnlinePattern>()
    val errors = mutableListOf<String>()

    rows.forEach { row ->
        try {
            val brand = row[0]
            val model = row[1]
            val patternName = row[2]
            val fileUrl = row[3]

            // Characters that are unsafe in file names are replaced with underscores
            val localFileName = "${brand}_${model}_${patternName}.plt"
                .replace(" ", "_")
                .replace("/", "_")
                .replace("\\", "_")
                .replace(":", "_")

            val bytes = URL(fileUrl).readBytes()
            val savedFile = saveEncryptedPatternFile(context, localFileName, bytes)

            downloaded.add(
                OnlinePattern(
                    brand,
                    model,
                    patternName,
                    savedFile.absolutePath
                )
            )
        } catch (e: Exception) {
            // A failed row, including one with fewer than four fields, is only recorded here and
            // never stops the other rows.
            errors.add("${row.getOrNull(2).orEmpty()}: ${e.message}")
        }
    }

    val current = loadOnlinePatterns(context).toMutableList()

    // Brand, model and pattern name together form the key: a new download replaces any stored
    // entry with that key and moves it to the end of the list.
    downloaded.forEach { newItem ->
        current.removeAll {
            it.brand == newItem.brand &&
                    it.model == newItem.model &&
                    it.patternName == newItem.patternName
        }
        current.add(newItem)
    }

    saveOnlinePatterns(context, current)

    val report = buildString {
        append("Обновление завершено\n")
        append("Загружено лекал: ${downloaded.size}\n")
        append("Всего онлайн-лекал в базе: ${current.size}\n")
        if (errors.isNotEmpty()) {
            append("\nОшибки:\n")
            // The report lists at most the first 10 errors.
            errors.take(10).forEach { append("$it\n") }
        }
    }

    return@withContext Pair(current, report)
}

fun encodeServerPathPart(value: String): String {
    // URLEncoder uses form encoding, which turns spaces into "+"; path segments need "%20"
    // instead. A literal "+" was already encoded as "%2B", so only spaces are affected, e.g. "A
    // B+" becomes "A%20B%2B".
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}

fun readProtectedText(url: String, apiKey: String, employeeToken: String? = null): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    if (apiKey.isNotBlank()) {
        connection.setRequestProperty("X-API-Key", apiKey)
    }
    if (!employeeToken.isNullOrBlank()) {
        connection.setRequestProperty("X-Employee-Token", employeeToken)
    }
    connection.connectTimeout = 3000
    connection.readTimeout = 5000

    val code = connection.responseCode
    // Any non-2xx status throws, carrying the server's error body, which is empty when there is no
    // error stream.
    if (code !in 200..299) {
        val error = connection.errorStream?.bufferedReader()?.readText().orEmpty()
        connection.disconnect()
        throw IllegalStateException("Сервер ответил $code: $error")
    }

    val text = connection.inputStream.bufferedReader().readText()
    connection.disconnect()
    return text
}

fun readProtectedBytes(url: String, apiKey: String, employeeToken: String? = null): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    if (apiKey.isNotBlank()) {
        connection.setRequestProperty("X-API-Key", apiKey)
    }
    if (!employeeToken.isNullOrBlank()) {
        connection.setRequestProperty("X-Employee-Token", employeeToken)
    }
    connection.connectTimeout = 3000
    // File downloads get a longer read timeout than text requests, 12 s instead of 5 s.
    connection.readTimeout = 12000

    val code = connection.responseCode
    if (code !in 200..299) {
        val error = connection.errorStream?.bufferedReader()?.readText().orEmpty()
        connection.disconnect()
        throw IllegalStateException("Сервер ответил $code: $error")
    }

    val bytes = connection.inputStream.readBytes()
    connection.disconnect()
    return bytes
}

fun readServerJsonArray(url: String, apiKey: String, employeeToken: String? = null): List<String> {
    val text = readProtectedText(url, apiKey, employeeToken)
    val array = JSONArray(text)
    return List(array.length()) { index -> array.getString(index) }
}

fun checkCustomskinsServerAccess(serverUrl: String, apiKey: String, employeeToken: String? = null): String {
    // Trailing slashes are removed so the joined URL has no "//" before "auth".
    val cleanServerUrl = serverUrl.trim().trimEnd('/')
    return readProtectedText("$cleanServerUrl/auth/check", apiKey, employeeToken)
}

// Display name is the part before the first underscore, or the whole name if that part is blank
fun onlinePatternDisplayName(fileName: String): String {
    val clean = fileName
        .removeSuffix(".plt")
        .removeSuffix(".PLT")
        .trim()

    val beforeFirstUnderscore = clean.substringBefore("_")
        .replace("_", " ")
        .trim()

    // The first part is blank only when the name starts with an underscore, e.g. "_a_b.plt" gives
    // "a b", while "Shark_v2.plt" gives "Shark".
    return if (beforeFirstUnderscore.isBlank()) {
        clean.replace("_", " ")
    } else {
        beforeFirstUnderscore
    }
}

fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
    return digest.joinToString(separator = "") { "%02x".format(it) }
}

fun loadPlainPatternBytesFromCache(context: Context, localFilePath: String): ByteArray? {
    return try {
        val file = File(localFilePath)
        // A missing file and any read or decrypt failure both give null.
        if (!file.exists()) null else decryptPatternBytes(context, file.readBytes())
    } catch (_: Exception) {
        null
    }
}

fun readServerPatternInfoArray(url: String, apiKey: String, employeeToken: String? = null): List<ServerPatternInfo> {
    val text = readProtectedText(url, apiKey, employeeToken)
    val array = JSONArray(text)
    // Entries without a file name are dropped after parsing.
    return List(array.length()) { index ->
        val item = array.get(index)
        if (item is JSONObject) {
            val filename = item.optString("filename")
            val comment = item.optString("comment")
            val previewUrl = item.optString("preview_url")
            // The size comes from "size", then "file_size", then "bytes", or null when none of
            // these keys is present.
            val fileSize = when {
                item.has("size") -> item.optLong("size")
                item.has("file_size") -> item.optLong("file_size")
                item.has("bytes") -> item.optLong("bytes")
                else -> null
            }
            val sha256 = item.optString("sha256").takeIf { it.isNotBlank() }
                ?: item.optString("hash").takeIf { it.isNotBlank() }
            val updatedAt = item.optString("updated_at").takeIf { it.isNotBlank() }
                ?: item.optString("modified_at").takeIf { it.isNotBlank() }
            ServerPatternInfo(filename, comment, previewUrl, fileSize, sha256, updatedAt)
        } else {
            // A plain string entry is treated as a bare file name with an empty comment.
            ServerPatternInfo(item.toString(), "")
        }
    }.filter { it.filename.isNotBlank() }
}
