/*
 * Stores pattern files and online-pattern metadata in app storage. Pattern bytes are encrypted
 * with AES-GCM under a key hashed from the device's Android ID and package name, written as .pltc
 * files, and decrypted again when loaded for cutting, while bundled patterns are read unencrypted
 * from assets. Online pattern records are flattened into one preferences string, with one
 * URL-encoded, pipe-separated line each, and parsed back in a way that tolerates shorter older
 * lines. Preview images and downloaded patterns live in subdirectories of filesDir that are
 * created on first access.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The SHA-256 digest is 32 bytes, so it serves directly as an AES-256 key. If the Android ID or
 * package name changes, the key changes and files encrypted earlier no longer decrypt.
 */
fun devicePatternSecret(context: Context): ByteArray {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    val raw = "CUSTOMSKINS_PATTERN_CACHE_V1|$androidId|${context.packageName}"
    return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
}

fun encryptPatternBytes(context: Context, bytes: ByteArray): ByteArray {
    // Output layout: header, 12-byte IV, then AES-GCM ciphertext with its tag.
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val key = SecretKeySpec(devicePatternSecret(context), "AES")
    val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, javax.crypto.spec.GCMParameterSpec(128, nonce))
    val encrypted = cipher.doFinal(bytes)
    val magic = "CSPLTC1".toByteArray(Charsets.UTF_8)
    return magic + nonce + encrypted
}

// Bytes without the header are returned unchanged.
fun decryptPatternBytes(context: Context, encryptedBytes: ByteArray): ByteArray {
    val magic = "CSPLTC1".toByteArray(Charsets.UTF_8)
    // Input no longer than the header plus the 12 IV bytes has no room for ciphertext, so it is
    // treated as unencrypted.
    if (encryptedBytes.size <= magic.size + 12) return encryptedBytes
    if (!encryptedBytes.copyOfRange(0, magic.size).contentEquals(magic)) return encryptedBytes
    val nonce = encryptedBytes.copyOfRange(magic.size, magic.size + 12)
    val data = encryptedBytes.copyOfRange(magic.size + 12, encryptedBytes.size)
    val key = SecretKeySpec(devicePatternSecret(context), "AES")
    val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, javax.crypto.spec.GCMParameterSpec(128, nonce))
    // doFinal throws if the GCM tag check fails, for example with another device's key;
    // loadPatternBytesForCut turns that into null.
    return cipher.doFinal(data)
}

fun saveEncryptedPatternFile(context: Context, fileName: String, plainBytes: ByteArray): File {
    // Spaces, slashes, backslashes and colons become underscores, and a .plt or .PLT suffix is
    // replaced by .pltc, so "My/Case.plt" becomes "My_Case.pltc". An existing file with that name
    // is overwritten.
    val safeName = fileName
        .replace(" ", "_")
        .replace("/", "_")
        .replace("\\", "_")
        .replace(":", "_")
        .removeSuffix(".plt")
        .removeSuffix(".PLT") + ".pltc"
    val output = File(encryptedPatternsDir(context), safeName)
    output.writeBytes(encryptPatternBytes(context, plainBytes))
    return output
}

/**
 * Returns null when neither a local path nor an asset name is set, or when reading or decryption
 * throws.
 */
fun loadPatternBytesForCut(context: Context, pattern: PatternItem): ByteArray? {
    return try {
        val localPath = pattern.localFilePath
        if (localPath != null) decryptPatternBytes(context, File(localPath).readBytes()) else {
            val assetName = pattern.pltFileName ?: return null
            context.assets.open(assetName).use { it.readBytes() }
        }
    } catch (_: Exception) { null }
}

fun onlinePatternPreviewsDir(context: Context): File {
    val dir = File(context.filesDir, "online_pattern_previews")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

fun savePatternPreviewPng(context: Context, fileName: String, bytes: ByteArray): File {
    // Uses the same name cleanup as saveEncryptedPatternFile, with "_preview.png" appended instead
    // of ".pltc".
    val safe = fileName.replace(" ", "_").replace("/", "_").replace("\\", "_").replace(":", "_").removeSuffix(".plt").removeSuffix(".PLT") + "_preview.png"
    val out = File(onlinePatternPreviewsDir(context), safe)
    out.writeBytes(bytes)
    return out
}

fun onlinePatternsDir(context: Context): File {
    val dir = File(context.filesDir, "online_patterns")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

fun saveOnlinePatterns(context: Context, patterns: List<OnlinePattern>) {
    // Uri.encode escapes "|" and newlines, so field values cannot break the record or line
    // structure. Null optional fields are stored as empty strings.
    val text = patterns.joinToString("\n") { pattern ->
        listOf(pattern.brand, pattern.model, pattern.patternName, pattern.localFilePath, pattern.comment, pattern.previewLocalPath ?: "", pattern.remoteSize?.toString() ?: "", pattern.remoteHash ?: "", pattern.remoteUpdatedAt ?: "").joinToString("|") { Uri.encode(it) }
    }
    context.getSharedPreferences(ONLINE_PATTERNS_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(ONLINE_PATTERNS_LIST_KEY, text)
        .apply()
}

fun loadOnlinePatterns(context: Context): List<OnlinePattern> {
    val saved = context.getSharedPreferences(ONLINE_PATTERNS_PREFS_NAME, Context.MODE_PRIVATE)
        .getString(ONLINE_PATTERNS_LIST_KEY, "") ?: ""

    if (saved.isBlank()) return emptyList()

    // Older records with 4 to 8 fields still load, and their missing fields default to empty or
    // null. Lines with fewer than 4 fields are dropped.
    return saved.lines().mapNotNull { line ->
        try {
            val parts = line.split("|")
            if (parts.size >= 4) {
                OnlinePattern(
                    brand = Uri.decode(parts[0]),
                    model = Uri.decode(parts[1]),
                    patternName = Uri.decode(parts[2]),
                    localFilePath = Uri.decode(parts[3]),
                    comment = if (parts.size >= 5) Uri.decode(parts[4]) else "",
                    previewLocalPath = if (parts.size >= 6) Uri.decode(parts[5]).takeIf { it.isNotBlank() } else null,
                    remoteSize = if (parts.size >= 7) parts[6].toLongOrNull() else null,
                    remoteHash = if (parts.size >= 8) Uri.decode(parts[7]).takeIf { it.isNotBlank() } else null,
                    remoteUpdatedAt = if (parts.size >= 9) Uri.decode(parts[8]).takeIf { it.isNotBlank() } else null
                )
            } else null
        } catch (_: Exception) {
            null
        }
    }


}
/**
 * Keeps trimmed, non-blank lines that do not start with "#", splits each on "|", and drops rows
 * with fewer than 4 fields. Unlike loadOnlinePatterns, it does not URL-decode the fields.
 */
fun parseOnlinePatternManifest(manifestText: String): List<List<String>> {
    return manifestText.lines()
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .mapNotNull { line ->
            val parts = line.split("|").map { it.trim() }
            if (parts.size < 4) null else parts
        }
}
