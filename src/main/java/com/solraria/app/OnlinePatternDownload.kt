/*
 * Fetches a manifest of pattern rows, downloads each listed file, passes the bytes to
 * saveEncryptedPatternFile and merges the resulting records into the list from loadOnlinePatterns
 * before writing it back with saveOnlinePatterns. The manifest function does its work on the IO
 * dispatcher and returns the merged list with a text report. readProtectedText performs a blocking
 * GET with optional header credentials and returns the body text. loadPlainPatternBytesFromCache
 * reads a cached file back through decryptPatternBytes.
 */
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
    val manifestText = URL(manifestUrl).readText()
    val rows = parseOnlinePatternManifest(manifestText)

    val downloaded = mutableListOf<OnlinePattern>()
    val errors = mutableListOf<String>()

    // A failing row, including one with fewer than four columns, is recorded as an error and
    // skipped, so one bad link does not stop the rest.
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
            // The pattern name is used as the label when present; otherwise the message starts
            // with an empty label.
            errors.add("${row.getOrNull(2).orEmpty()}: ${e.message}")
        }
    }

    val current = loadOnlinePatterns(context).toMutableList()

    // Stored entries that match on brand, model and pattern name are replaced, so a re-downloaded
    // pattern keeps one record. For example, 5 stored plus 2 new, one of them a repeat, gives 6.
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
            // Only the first ten errors are listed, while the count lines above cover successes
            // and the merged total.
            errors.take(10).forEach { append("$it\n") }
        }
    }

    return@withContext Pair(current, report)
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
    // Any status outside 2xx throws with the error body text, after disconnecting.
    if (code !in 200..299) {
        val error = connection.errorStream?.bufferedReader()?.readText().orEmpty()
        connection.disconnect()
        throw IllegalStateException("Сервер ответил $code: $error")
    }

    // The finally block disconnects even if reading the body fails.
    return try { connection.inputStream.bufferedReader().readText() } finally { connection.disconnect() }
}

fun loadPlainPatternBytesFromCache(context: Context, localFilePath: String): ByteArray? {
    return try {
        val file = File(localFilePath)
        // A missing file and any read or decrypt exception both yield null, so callers cannot tell
        // the two apart.
        if (!file.exists()) null else decryptPatternBytes(context, file.readBytes())
    } catch (_: Exception) {
        null
    }
}
