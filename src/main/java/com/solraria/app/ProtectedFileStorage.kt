/*
 * Keeps an employee login in shared preferences, moves machine profiles and related settings in
 * and out of one JSON document, encrypts strings and byte blobs with an AES-GCM key held in the
 * Android Keystore, and syncs cutting pattern files from a remote server. Export reads each
 * preference store and writes one JSON root tagged with a magic string; import checks that tag and
 * then writes the sections back one store at a time. Pattern sync first tries two cheap shortcuts
 * based on stored counts. Otherwise it walks every brand and model pair and downloads only files
 * that are missing locally or whose hash, size or content differ. All network calls go through
 * small GET helpers that send the API key header, add a bearer token when one is given, and turn
 * any non-2xx status into an IllegalStateException.
 */
package com.solraria.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the token, role and name of the signed-in employee in one preferences file; a blank token
 * counts as no session.
 */
object EmployeeSessionStorage {
 /**
  * apply() updates the in-memory preferences at once and writes to disk in the background, so a
  * load right after save already sees the new values.
  */
 fun save(context: Context, session: EmployeeSession) {
 context.getSharedPreferences("custom_cut_web_session", Context.MODE_PRIVATE)
 .edit()
 .putString("token", session.token)
 .putString("role", session.role)
 .putString("name", session.name)
 .apply()
 }

 /**
  * Returns null when the token is missing or only whitespace, so callers can read null as "not
  * signed in". The token is trimmed before use, role falls back to "user" when absent, and name
  * stays null when absent.
  */
 fun load(context: Context): EmployeeSession? {
 val prefs = context.getSharedPreferences("custom_cut_web_session", Context.MODE_PRIVATE)
 val token = prefs.getString("token", null)?.trim().orEmpty()
 if (token.isBlank()) return null
 return EmployeeSession(
 token = token,
 role = prefs.getString("role", "user").orEmpty(),
 name = prefs.getString("name", null)
 )
 }

 /**
  * Removes all three keys in one edit, after which load returns null.
  */
 fun clear(context: Context) {
 context.getSharedPreferences("custom_cut_web_session", Context.MODE_PRIVATE)
 .edit()
 .remove("token")
 .remove("role")
 .remove("name")
 .apply()
 }
}

/**
 * Converts profile settings and stored profiles to and from JSON for the config file, builds and
 * reads that file, and wraps Keystore AES-GCM encryption for text and byte arrays.
 */
object ProtectedFileStorage {
 /**
  * Five-byte marker at the start of every blob from encryptToBytes. decryptToBytes rejects input
  * that does not begin with it, and its length fixes the IV offset at 5.
  */
 private const val PATTERN_ENC_MAGIC = "PLTX1"

 /**
  * Writes every settings field under a key equal to its property name, converting the float fields
  * to Double first. The keys must stay in step with toProtectedProfileSettings, which reads them
  * back.
  */
 private fun MachineProfilePrefs.ProfileSettings.toProtectedJson(): JSONObject {
 return JSONObject().apply {
 put("movePower", movePower)
 put("cutPower", cutPower)
 put("caliperPower", caliperPower)
 put("moveMaxSpeed", moveMaxSpeed)
 put("cutSpeed", cutSpeed)
 put("caliperSpeed", caliperSpeed)
 put("moveSpeedRU", moveSpeedRU)
 put("moveSpeedLD", moveSpeedLD)
 put("devicePresetVersion", devicePresetVersion)
 put("initRx1Ui", initRx1Ui)
 put("initRx2Ui", initRx2Ui)
 put("insertionOffsetUi", insertionOffsetUi)
 put("exitOffsetUi", exitOffsetUi)
 put("initRespectLimitsUi", initRespectLimitsUi)
 put("customGcodeEnabled", customGcodeEnabled)
 put("customBeforeInit", customBeforeInit)
 put("customBeforeCutting", customBeforeCutting)
 put("customAfterCut", customAfterCut)
 put("startPowerPx", startPowerPx.toDouble())
 put("endPowerPx", endPowerPx.toDouble())
 put("useVariablePowerPerSegment", useVariablePowerPerSegment)
 put("moveMaxSpeedPxS", moveMaxSpeedPxS.toDouble())
 put("blockCuttingGcodeUi", blockCuttingGcodeUi)
 put("cutAccelerationPercent", cutAccelerationPercent)
 put("machineCutParamsSelected", machineCutParamsSelected)
 put("selectedMachineMaterialProfileId", selectedMachineMaterialProfileId)
 put("selectedMachineParamsModel", selectedMachineParamsModel)
 put("cutMode", cutMode)
 put("machineSpeedEditable", machineSpeedEditable)
 put("showBlockCuttingGcodeUi", showBlockCuttingGcodeUi)
 put("selectedMachineParamsDir", selectedMachineParamsDir)
 put("cacheWebParamsEnabled", cacheWebParamsEnabled)
 }
 }

 /**
  * Rebuilds settings from JSON and takes a fixed default for each missing or non-convertible key,
  * so a partial object still loads. For example, an object without "cutSpeed" gives cutSpeed 25,
  * and one without "selectedMachineParamsDir" gives "Models". The four float fields are read as
  * Double and narrowed to Float.
  */
 internal fun JSONObject.toProtectedProfileSettings(): MachineProfilePrefs.ProfileSettings {
 return MachineProfilePrefs.ProfileSettings(
 movePower = optInt("movePower", 300),
 cutPower = optInt("cutPower", 600),
 caliperPower = optInt("caliperPower", 600),
 moveMaxSpeed = optInt("moveMaxSpeed", 80),
 cutSpeed = optInt("cutSpeed", 25),
 caliperSpeed = optInt("caliperSpeed", 25),
 moveSpeedRU = optInt("moveSpeedRU", 80),
 moveSpeedLD = optInt("moveSpeedLD", 80),
 devicePresetVersion = optInt("devicePresetVersion", -1),
 initRx1Ui = optInt("initRx1Ui", -3),
 initRx2Ui = optInt("initRx2Ui", 207),
 insertionOffsetUi = optInt("insertionOffsetUi", 10),
 exitOffsetUi = optInt("exitOffsetUi", 10),
 initRespectLimitsUi = optBoolean("initRespectLimitsUi", false),
 customGcodeEnabled = optBoolean("customGcodeEnabled", false),
 customBeforeInit = optString("customBeforeInit", ""),
 customBeforeCutting = optString("customBeforeCutting", ""),
 customAfterCut = optString("customAfterCut", ""),
 startPowerPx = optDouble("startPowerPx", 10.0).toFloat(),
 endPowerPx = optDouble("endPowerPx", 12.0).toFloat(),
 useVariablePowerPerSegment = optBoolean("useVariablePowerPerSegment", false),
 moveMaxSpeedPxS = optDouble("moveMaxSpeedPxS", 0.0).toFloat(),
 blockCuttingGcodeUi = optBoolean("blockCuttingGcodeUi", false),
 cutAccelerationPercent = optInt("cutAccelerationPercent", -1),
 machineCutParamsSelected = optBoolean("machineCutParamsSelected", false),
 selectedMachineMaterialProfileId = optString("selectedMachineMaterialProfileId", ""),
 selectedMachineParamsModel = optString("selectedMachineParamsModel", ""),
 cutMode = optString("cutMode", ""),
 machineSpeedEditable = optBoolean("machineSpeedEditable", true),
 showBlockCuttingGcodeUi = optBoolean("showBlockCuttingGcodeUi", true),
 selectedMachineParamsDir = optString("selectedMachineParamsDir", "Models"),
 cacheWebParamsEnabled = optBoolean("cacheWebParamsEnabled", false)
 )
 }

 /**
  * Uses the same keys as toProtectedJson, but passes the float fields to put as Float values
  * without converting them to Double. exportProtectedConfig writes the "current" settings in this
  * form, and importProtectedConfig reads them back through toProtectedProfileSettings, which reads
  * them as numbers either way.
  */
 internal fun MachineProfilePrefs.ProfileSettings.toLegacyJson(): JSONObject {
 return JSONObject().apply {
 put("movePower", movePower)
 put("cutPower", cutPower)
 put("caliperPower", caliperPower)
 put("moveMaxSpeed", moveMaxSpeed)
 put("cutSpeed", cutSpeed)
 put("caliperSpeed", caliperSpeed)
 put("moveSpeedRU", moveSpeedRU)
 put("moveSpeedLD", moveSpeedLD)
 put("devicePresetVersion", devicePresetVersion)
 put("initRx1Ui", initRx1Ui)
 put("initRx2Ui", initRx2Ui)
 put("insertionOffsetUi", insertionOffsetUi)
 put("exitOffsetUi", exitOffsetUi)
 put("initRespectLimitsUi", initRespectLimitsUi)
 put("customGcodeEnabled", customGcodeEnabled)
 put("customBeforeInit", customBeforeInit)
 put("customBeforeCutting", customBeforeCutting)
 put("customAfterCut", customAfterCut)
 put("startPowerPx", startPowerPx)
 put("endPowerPx", endPowerPx)
 put("useVariablePowerPerSegment", useVariablePowerPerSegment)
 put("moveMaxSpeedPxS", moveMaxSpeedPxS)
 put("blockCuttingGcodeUi", blockCuttingGcodeUi)
 put("cutAccelerationPercent", cutAccelerationPercent)
 put("machineCutParamsSelected", machineCutParamsSelected)
 put("selectedMachineMaterialProfileId", selectedMachineMaterialProfileId)
 put("selectedMachineParamsModel", selectedMachineParamsModel)
 put("cutMode", cutMode)
 put("machineSpeedEditable", machineSpeedEditable)
 put("showBlockCuttingGcodeUi", showBlockCuttingGcodeUi)
 put("selectedMachineParamsDir", selectedMachineParamsDir)
 put("cacheWebParamsEnabled", cacheWebParamsEnabled)
 }
 }

 /**
  * Tags each value with its kind so the reader can rebuild the matching subclass. For example,
  * IntValue(5) becomes {"type":"int","value":5}.
  */
 private fun machineProfileValueToJson(value: MachineProfilePrefs.ProfileValue): JSONObject {
 return JSONObject().apply {
 when (value) {
 is MachineProfilePrefs.ProfileValue.StringValue -> {
 put("type", "string")
 put("value", value.value)
 }
 is MachineProfilePrefs.ProfileValue.IntValue -> {
 put("type", "int")
 put("value", value.value)
 }
 is MachineProfilePrefs.ProfileValue.BooleanValue -> {
 put("type", "boolean")
 put("value", value.value)
 }
 }
 }
 }

 /**
  * An unknown or missing "type" gives null, and both callers then drop only that entry instead of
  * failing the whole profile. A known type with no "value" falls back to "", 0 or false.
  */
 private fun machineProfileValueFromJson(obj: JSONObject): MachineProfilePrefs.ProfileValue? {
 return when (obj.optString("type")) {
 "string" -> MachineProfilePrefs.ProfileValue.StringValue(obj.optString("value", ""))
 "int" -> MachineProfilePrefs.ProfileValue.IntValue(obj.optInt("value", 0))
 "boolean" -> MachineProfilePrefs.ProfileValue.BooleanValue(obj.optBoolean("value", false))
 else -> null
 }
 }

 /**
  * Writes the settings, the user-set parameter map and the final profile. A null finalProfile is
  * written as an empty name with an empty map, so reading it back gives a non-null profile, not
  * null.
  */
 internal fun MachineProfilePrefs.StoredProfile.toProtectedProfileJson(): JSONObject {
 return JSONObject().apply {
 put("settings", settings.toProtectedJson())
 val paramsJson = JSONObject()
 for ((key, value) in userSetParams) {
 paramsJson.put(key, machineProfileValueToJson(value))
 }
 put("userSetParams", paramsJson)
 put("finalProfile", JSONObject().apply {
 put("name", finalProfile?.name ?: "")
 val finalParamsJson = JSONObject()
 for ((key, value) in finalProfile?.userSetParams ?: emptyMap()) {
 finalParamsJson.put(key, machineProfileValueToJson(value))
 }
 put("userSetParams", finalParamsJson)
 })
 }
 }

 /**
  * Reverses toProtectedProfileJson. A missing "settings" object gives default ProfileSettings(),
  * and a missing params object gives an empty map. Entries that are not objects, or whose type is
  * unknown, are skipped.
  */
 internal fun JSONObject.toProtectedProfileStored(): MachineProfilePrefs.StoredProfile {
 val settings = optJSONObject("settings")?.toProtectedProfileSettings() ?: MachineProfilePrefs.ProfileSettings()
 val userSetParams = optJSONObject("userSetParams")?.let { params ->
 buildMap {
 val keys = params.keys()
 while (keys.hasNext()) {
 val key = keys.next()
 val valueObj = params.optJSONObject(key) ?: continue
 val value = machineProfileValueFromJson(valueObj) ?: continue
 put(key, value)
 }
 }
 } ?: emptyMap()
 // A present "finalProfile" object always gives a profile, even with an empty name; finalProfile
 // stays null only when the key is absent.
 val finalProfile = optJSONObject("finalProfile")?.let { itemObj ->
 MachineRegistry.MachineParamsProfile(
 name = itemObj.optString("name", ""),
 userSetParams = itemObj.optJSONObject("userSetParams")?.let { params ->
 buildMap {
 val keys = params.keys()
 while (keys.hasNext()) {
 val key = keys.next()
 val valueObj = params.optJSONObject(key) ?: continue
 val value = machineProfileValueFromJson(valueObj) ?: continue
 put(key, value)
 }
 }
 } ?: emptyMap()
 )
 }
 return MachineProfilePrefs.StoredProfile(settings, userSetParams, finalProfile)
 }

 /**
  * Collects the current settings, every saved profile and up to three optional preference states
  * into one pretty-printed UTF-8 JSON document. Saved profiles are keyed by their id under
  * "profiles".
  */
 fun exportProtectedConfig(context: Context): ByteArray {
 val machineProfile = JSONObject().apply {
 put("current", MachineProfilePrefs.loadCurrent(context).toLegacyJson())
 put("profiles", JSONObject().apply {
 MachineProfilePrefs.loadProfiles(context).forEach { (id, profile) ->
 put(id, profile.toProtectedProfileJson())
 }
 })
 }

 // Each optional section is built only when its loadState returns non-null. A null state leaves
 // the key out of the root, and import then leaves that store as it is.
 val operatorJson = OperatorPrefs.loadState(context)?.let { state ->
 JSONObject().apply {
 put("selectedOperatorName", state.selectedOperatorName)
 val namesJson = JSONArray()
 for (name in state.names) namesJson.put(name)
 put("names", namesJson)
 }
 }
 val webTableHeadersJson = OrderTableHeaderPrefs.loadState(context)?.let { state ->
 JSONObject().apply {
 put("selectedHeader", state.selectedHeader)
 val headersJson = JSONArray()
 for (header in state.headers) headersJson.put(header)
 put("headers", headersJson)
 }
 }
 val companyManagementJson = CompanyManagementPrefs.loadState(context)?.let { state ->
 JSONObject().apply {
 put("partnerCompanies", JSONObject().apply {
 for ((key, value) in state.partnerCompanies) {
 // A null partner entry is written as JSON null and a null partnerKey as "". Import turns a blank
 // partnerKey back into null through takeIf.
 put(key, value?.let { email ->
 JSONObject().apply {
 put("status", email.status)
 put("partnerKey", email.partnerKey ?: "")
 put("message", email.message)
 }
 } ?: JSONObject.NULL)
 }
 })
 put("companyAdmins", JSONObject().apply {
 for ((company, admins) in state.companyAdmins) {
 put(company, JSONArray().apply {
 admins.forEach { admin ->
 put(JSONObject().apply {
 put("email", admin.email)
 put("displayName", admin.displayName)
 })
 }
 })
 }
 })
 }
 }

 // "magic" is the tag importProtectedConfig checks. "version" is written as 1, but import does not
 // read it. toString(2) indents nested levels by two spaces.
 return JSONObject()
 .put("magic", "PLT_PROTECTED_CONFIG")
 .put("version", 1)
 .put("machineProfile", machineProfile)
 .also { root ->
 operatorJson?.let { root.put("operatorState", it) }
 webTableHeadersJson?.let { root.put("webTableHeadersState", it) }
 companyManagementJson?.let { root.put("companyManagementState", it) }
 }
 .toString(2)
 .toByteArray(Charsets.UTF_8)
 }

 /**
  * Returns false when the tag is wrong or when machineProfile or its "current" object is absent.
  * Text that is not valid JSON makes the JSONObject constructor throw, and that exception is not
  * caught here. Each section is saved as soon as it is parsed, so an exception later on leaves the
  * earlier sections already written.
  */
 fun importProtectedConfig(context: Context, bytes: ByteArray): Boolean {
 val root = JSONObject(bytes.toString(Charsets.UTF_8))
 if (root.optString("magic") != "PLT_PROTECTED_CONFIG") return false

 val machineProfile = root.optJSONObject("machineProfile") ?: return false
 val currentJson = machineProfile.optJSONObject("current") ?: return false
 // The current settings are saved before the profiles map is parsed, so a file with no "profiles"
 // still replaces them.
 MachineProfilePrefs.saveCurrent(context, currentJson.toProtectedProfileSettings())

 // A missing "profiles" object becomes an empty map, and saveProfiles is still called with it.
 val profilesJson = machineProfile.optJSONObject("profiles") ?: JSONObject()
 val profiles = buildMap {
 val keys = profilesJson.keys()
 while (keys.hasNext()) {
 val id = keys.next()
 // Entries whose value is not an object are skipped, and each id is kept as the map key.
 val itemObj = profilesJson.optJSONObject(id) ?: continue
 put(id, itemObj.toProtectedProfileStored())
 }
 }
 MachineProfilePrefs.saveProfiles(context, profiles)

 // Runs only if the file has an "operatorState" object. Array elements are read as strings, with
 // "" for missing ones, so the saved names keep the array's order and length.
 root.optJSONObject("operatorState")?.let { operatorJson ->
 OperatorPrefs.saveSelectedOperatorName(context, operatorJson.optString("selectedOperatorName", ""))
 val namesJson = operatorJson.optJSONArray("names")
 val names = buildList {
 if (namesJson != null) {
 for (i in 0 until namesJson.length()) {
 add(namesJson.optString(i, ""))
 }
 }
 }
 OperatorPrefs.saveNames(context, names)
 }
 // Follows the same rules as the operator section: the selected header defaults to "", and the
 // headers list keeps the array's order.
 root.optJSONObject("webTableHeadersState")?.let { headersJson ->
 OrderTableHeaderPrefs.saveSelectedHeader(context, headersJson.optString("selectedHeader", ""))
 val headersArray = headersJson.optJSONArray("headers")
 val headers = buildList {
 if (headersArray != null) {
 for (i in 0 until headersArray.length()) {
 add(headersArray.optString(i, ""))
 }
 }
 }
 OrderTableHeaderPrefs.saveHeaders(context, headers)
 }
 // A partner entry whose value is not an object is kept with a null value, which matches the JSON
 // null written by export. Under "companyAdmins", keys whose value is not an array are skipped,
 // and so are items inside an array that are not objects.
 root.optJSONObject("companyManagementState")?.let { companyJson ->
 val partnerJson = companyJson.optJSONObject("partnerCompanies")
 val partnerCompanies = if (partnerJson == null) emptyMap() else buildMap {
 val keys = partnerJson.keys()
 while (keys.hasNext()) {
 val key = keys.next()
 val valueJson = partnerJson.optJSONObject(key)
 val value = valueJson?.let { item ->
 PendingPartnerEmail(
 status = item.optString("status", ""),
 partnerKey = item.optString("partnerKey", "").takeIf { it.isNotBlank() },
 message = item.optString("message", "")
 )
 }
 put(key, value)
 }
 }
 val adminJson = companyJson.optJSONObject("companyAdmins")
 val companyAdmins = if (adminJson == null) emptyMap() else buildMap {
 val keys = adminJson.keys()
 while (keys.hasNext()) {
 val key = keys.next()
 val arr = adminJson.optJSONArray(key) ?: continue
 put(
 key,
 buildList {
 for (i in 0 until arr.length()) {
 val item = arr.optJSONObject(i) ?: continue
 add(
 CompanyAdminInfo(
 email = item.optString("email", ""),
 displayName = item.optString("displayName", "")
 )
 )
 }
 }
 )
 }
 }
 // Both maps are saved together in one State, so partnerCompanies and companyAdmins are replaced
 // as a pair even when only one of them was in the file.
 CompanyManagementPrefs.saveState(
 context,
 CompanyManagementPrefs.State(
 partnerCompanies = partnerCompanies,
 companyAdmins = companyAdmins
 )
 )
 }
 return true
 }

 /**
  * Looks up an alias built from the package name and returns its secret key if the entry exists.
  * Otherwise it generates a 256-bit AES key under that alias, limited to GCM with no padding.
  * Every encrypt and decrypt call goes through here, so the first call creates the key and later
  * calls reuse it.
  */
 private fun getOrCreateKey(context: Context): SecretKey {
 val keyName = "${context.packageName}.plt.protection.key.v1"
 val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
 (keyStore.getEntry(keyName, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

 val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
 keyGenerator.init(
 KeyGenParameterSpec.Builder(
 keyName,
 KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
 )
 .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
 .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
 .setKeySize(256)
 .build()
 )
 return keyGenerator.generateKey()
 }

 /**
  * No IV is passed to init, so the cipher picks one, and it is read back because decryption needs
  * it. The output is IV followed by ciphertext with the 16-byte GCM tag, Base64-encoded without
  * line breaks. For empty text that is 12 + 16 = 28 bytes, or 40 Base64 characters.
  */
 fun encryptTextForStorage(context: Context, plainText: String): String {
 val cipher = Cipher.getInstance("AES/GCM/NoPadding")
 cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(context))
 val iv = cipher.iv
 val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
 return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
 }

 /**
  * Takes the first 12 bytes as the IV and the rest as ciphertext plus tag, the layout written by
  * encryptTextForStorage. Any failure gives null instead of an exception: bad Base64, input
  * shorter than 12 bytes, a different key, or a tag mismatch from altered data.
  */
 fun decryptTextForStorage(context: Context, encoded: String): String? {
 return runCatching {
 val data = Base64.decode(encoded, Base64.DEFAULT)
 val iv = data.copyOfRange(0, 12)
 val payload = data.copyOfRange(12, data.size)
 val cipher = Cipher.getInstance("AES/GCM/NoPadding")
 // The 128-bit tag length matches the 16-byte tag that GCM appends by default at encryption.
 cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(context), GCMParameterSpec(128, iv))
 String(cipher.doFinal(payload), Charsets.UTF_8)
 }.getOrNull()
 }

 /**
  * The layout is the 5-byte marker, the IV the cipher chose, then the ciphertext with its 16-byte
  * tag. An empty input gives 5 + 12 + 16 = 33 bytes.
  */
 fun encryptToBytes(context: Context, plainBytes: ByteArray): ByteArray {
 val cipher = Cipher.getInstance("AES/GCM/NoPadding")
 cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(context))
 val iv = cipher.iv
 val encrypted = cipher.doFinal(plainBytes)
 return PATTERN_ENC_MAGIC.toByteArray(Charsets.UTF_8) + iv + encrypted
 }

 fun decryptToBytes(context: Context, encryptedBytes: ByteArray): ByteArray? {
 // 17 is the marker length plus the IV length; anything shorter cannot hold both and is rejected
 // before slicing. A 17-byte input passes this check but has no tag, so doFinal fails and the
 // result is null.
 if (encryptedBytes.size < 17) return null
 // A marker mismatch returns null before the Keystore is opened.
 val magic = encryptedBytes.copyOfRange(0, 5).toString(Charsets.UTF_8)
 if (magic != PATTERN_ENC_MAGIC) return null
 return runCatching {
 val iv = encryptedBytes.copyOfRange(5, 17)
 val payload = encryptedBytes.copyOfRange(17, encryptedBytes.size)
 val cipher = Cipher.getInstance("AES/GCM/NoPadding")
 cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(context), GCMParameterSpec(128, iv))
 cipher.doFinal(payload)
 }.getOrNull()
 }
}

 /**
  * Syncs the local pattern cache with the server on the IO dispatcher and returns the resulting
  * list with a text report. It throws at once when neither an API key nor an employee token is
  * available. Two shortcuts return the old list unchanged: matching server and local counts, or,
  * when the server count cannot be read, stored counts from a matching sync less than an hour old.
  * Otherwise every brand and model pair is scanned, and failures for single files or models go
  * into the report instead of being thrown.
  */
 suspend fun downloadOnlinePatternsFromCustomskinsServer(
    context: Context,
    storeName: String,
    serverUrl: String,
    forceFullCheck: Boolean
): Pair<List<OnlinePattern>, String> = withContext(Dispatchers.IO) {
    // Trailing slashes are removed so each path can be appended after a single "/".
    val cleanServerUrl = serverUrl.trim().trimEnd('/')
    val apiKey = customskinsApiKeyForStore(storeName)
    val employeeToken = EmployeeSessionStorage.load(context)?.token
    if (apiKey.isBlank() && employeeToken.isNullOrBlank()) {
        throw IllegalStateException("Нет авторизации: войдите сотрудником или задайте API-ключ точки")
    }
    // The access check runs only when an API key is set; with only an employee token it is
    // skipped.
    if (apiKey.isNotBlank()) {
        checkCustomskinsServerAccess(cleanServerUrl, apiKey, employeeToken)
    }
    // oldPatterns stays as loaded and is what the shortcuts return; targetPatterns is the working
    // copy that receives replacements and additions.
    val oldPatterns = loadOnlinePatterns(context).toMutableList()
    val targetPatterns = oldPatterns.toMutableList()
    val existingKeys = oldPatterns.map { "${it.brand.trim().lowercase()}|${it.model.trim().lowercase()}|${it.patternName.trim().lowercase()}" }.toMutableSet()
    val localPltCountBefore = oldPatterns.size
    // A forced check skips the count request and uses -1, which turns off the first shortcut.
    val serverPltCountBefore = if (!forceFullCheck) readServerPatternCountFast(cleanServerUrl, apiKey, employeeToken) else -1
    // Server and local counts match: skip the per-model pass
    if (!forceFullCheck && localPltCountBefore > 0 && serverPltCountBefore >= 0 && serverPltCountBefore == localPltCountBefore) {
        // Records the matching counts and the current time, which the second shortcut relies on in
        // later calls. The localPltCountBefore > 0 condition means an empty cache never counts as
        // current, even when the server also reports 0.
        saveOnlinePatternSyncMeta(context, serverPltCountBefore, localPltCountBefore)
        return@withContext oldPatterns to buildString {
            append("База актуальна.\n")
            append("Локально PLT: $localPltCountBefore\n")
            append("На сервере PLT: $serverPltCountBefore\n")
            append("Повторный проход по моделям и скачивание PLT не запускались.")
        }
    }

    // These values come from the last saveOnlinePatternSyncMeta call. The defaults, -1 for the
    // counts and 0 for the time, mean no earlier sync.
    val lastServerPltCount = loadLastServerPatternCount(context)
    val lastLocalPltCount = loadLastLocalPatternCount(context)
    val lastSyncTime = loadLastPatternSyncTime(context)
    // A sync 20 minutes ago gives 1,200,000 ms, which lies inside 0 until 3,600,000. A clock set
    // back after the last sync gives a negative age and fails the range.
    val cacheAgeMs = System.currentTimeMillis() - lastSyncTime

    // Fast count unavailable, but a matching sync happened within the last hour
    if (
        !forceFullCheck &&
        localPltCountBefore > 0 &&
        serverPltCountBefore < 0 &&
        lastServerPltCount == localPltCountBefore &&
        lastLocalPltCount == localPltCountBefore &&
        lastSyncTime > 0 &&
        cacheAgeMs in 0 until (60 * 60 * 1000L)
    ) {
        // This path does not write the sync meta, so the hour runs from the last recorded sync.
        return@withContext oldPatterns to buildString {
            append("База загружена из локального кэша: $localPltCountBefore лекал.\n")
            append("Недавняя проверка уже была, тяжёлая синхронизация пропущена.")
        }
    }
    // The catalog's brand and model pairs drive the scan; when they yield no pairs, brands and
    // models are listed from the server instead.
    val catalog = ServerCatalogApi.loadCatalog()
    // Flattens every device type's brand map into (brand, model) pairs and drops pairs with a
    // blank brand or model. The same pair can appear under several device types.
    val deviceTypeBrandModels = catalog.byDeviceType.values.flatMap { brandMap ->
        brandMap.entries.flatMap { (brand, models) ->
            models.filter { it.isNotBlank() && brand.isNotBlank() }
                .map { brand to it }
        }
    }
    val serverBrands = deviceTypeBrandModels.map { it.first }.distinct().sorted()
    val downloaded = mutableListOf<OnlinePattern>()
    val errors = mutableListOf<String>()
    val skipped = mutableListOf<String>()
    var serverPltCount = 0

    val brandModelPairs = if (deviceTypeBrandModels.isNotEmpty()) {
        // Duplicates are removed by a trimmed, lowercased key, so "Brand"/"Model X" and "brand
        // "/"model x" count once, and the first spelling seen is kept.
        deviceTypeBrandModels.distinctBy { "${it.first.trim().lowercase()}|${it.second.trim().lowercase()}" }
    } else {
        // Fetches the brand list, then the models of each brand. A brand whose model request fails
        // adds no pairs, but a failure of the brand request itself propagates out of this
        // function.
        readServerJsonArray("$cleanServerUrl/brands", apiKey, employeeToken).flatMap { currentBrand ->
            try {
                val currentModels = readServerJsonArray(
                    "$cleanServerUrl/models/${encodeServerPathPart(currentBrand)}",
                    apiKey,
                    employeeToken
                )
                currentModels.map { currentBrand to it }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    brandModelPairs.forEach { (currentBrand, currentModel) ->
        try {
            // patterns-info supplies metadata per file. If it fails, the plain patterns list is
            // used instead, and that supplies only filenames.
            val patterns = try {
                readServerPatternInfoArray(
                    "$cleanServerUrl/patterns-info/${encodeServerPathPart(currentBrand)}/${encodeServerPathPart(currentModel)}",
                    apiKey,
                    employeeToken
                )
            } catch (_: Exception) {
                val names = readServerJsonArray(
                    "$cleanServerUrl/patterns/${encodeServerPathPart(currentBrand)}/${encodeServerPathPart(currentModel)}",
                    apiKey,
                    employeeToken
                )
                names.map { ServerPatternInfo(filename = it) }
            }
            // Counts every listed file, including ones later skipped or failing, so serverPltCount
            // is the server total seen in this pass.
            serverPltCount += patterns.size

            patterns.forEach { patternInfo ->
                val filename = patternInfo.filename
                // Only a ".plt" or ".PLT" suffix is stripped; a mixed-case suffix such as ".Plt"
                // stays in the name.
                val patternName = onlinePatternDisplayName(filename)
                val patternKey = "${currentBrand.trim().lowercase()}|${currentModel.trim().lowercase()}|${patternName.trim().lowercase()}"

                // Matching ignores case and surrounding spaces on all three fields, the same rule
                // as patternKey. When nothing matches, the index is -1 and getOrNull(-1) gives
                // null.
                val existingIndex = targetPatterns.indexOfFirst {
                    it.brand.trim().equals(currentBrand.trim(), ignoreCase = true) &&
                        it.model.trim().equals(currentModel.trim(), ignoreCase = true) &&
                        it.patternName.trim().equals(patternName.trim(), ignoreCase = true)
                }
                val existingPattern = targetPatterns.getOrNull(existingIndex)
                // A null here, for a new entry or unreadable cache bytes, forces a download below.
                val oldBytes = existingPattern?.localFilePath
                    ?.let { loadPlainPatternBytesFromCache(context, it) }

                val serverSha256 = patternInfo.sha256
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.isNotBlank() }
                val serverFileSize = patternInfo.fileSize
                val serverUpdatedAt = patternInfo.updatedAt
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }

                // Prefer the hash, then the size; a forced check re-downloads the rest
                val needsDownload = when {
                    // For example, if the server hash equals the local SHA-256, the result is
                    // false and the file is skipped with no request. With no hash, a server size
                    // of 2048 against 2000 local bytes gives true. With no hash and a size of 0 or
                    // none, only a forced check downloads.
                    existingPattern == null || oldBytes == null -> true
                    serverSha256 != null -> sha256Hex(oldBytes).lowercase() != serverSha256
                    serverFileSize != null && serverFileSize > 0L -> oldBytes.size.toLong() != serverFileSize
                    forceFullCheck -> true
                    else -> false
                }

                // A skipped pattern keeps its entry in targetPatterns untouched, including its
                // stored remote fields.
                if (!needsDownload) {
                    skipped += patternKey
                    return@forEach
                }

                try {
                    val encodedBrand = encodeServerPathPart(currentBrand)
                    val encodedModel = encodeServerPathPart(currentModel)
                    val encodedFilename = encodeServerPathPart(filename)
                    val fileUrl = "$cleanServerUrl/download/$encodedBrand/$encodedModel/$encodedFilename"
                    val bytes = readProtectedBytes(fileUrl, apiKey, employeeToken)

                    // Bytes identical to the local copy are not written again: only the comment
                    // and remote fields are refreshed, and the pattern counts as skipped. These
                    // in-memory changes reach storage only if some other pattern was downloaded in
                    // the same pass.
                    if (oldBytes != null && oldBytes.contentEquals(bytes)) {
                        val unchangedPattern = existingPattern?.copy(
                            comment = patternInfo.comment,
                            remoteSize = serverFileSize ?: bytes.size.toLong(),
                            remoteHash = serverSha256 ?: sha256Hex(bytes),
                            remoteUpdatedAt = serverUpdatedAt
                        )

                        if (existingIndex >= 0 && unchangedPattern != null) {
                            targetPatterns[existingIndex] = unchangedPattern
                        }

                        skipped += patternKey
                        return@forEach
                    }

                    // For example, brand "A B", model "X/1" and file "p.plt" give "A_B_X_1_p.plt".
                    // Different inputs can map to the same name, such as brands "A B" and "A_B".
                    val safeFileName = "${currentBrand}_${currentModel}_${filename}"
                        .replace(" ", "_")
                        .replace("/", "_")
                        .replace("\\", "_")
                        .replace(":", "_")

                    // The pattern file is written before the preview is fetched, so a failed
                    // preview does not lose the download.
                    val savedFile = saveEncryptedPatternFile(context, safeFileName, bytes)
                    val preview = try {
                        // A blank preview URL from the server is replaced by the derived
                        // patterns-preview path. If the fetch or save throws, the earlier preview
                        // path is kept, or null for a new pattern.
                        val previewUrl = patternInfo.previewUrl.ifBlank {
                            "$cleanServerUrl/patterns-preview/" +
                                "${encodeServerPathPart(currentBrand)}/" +
                                "${encodeServerPathPart(currentModel)}/" +
                                encodeServerPathPart(filename)
                        }
                        val previewBytes = readProtectedBytes(
                            previewUrl,
                            apiKey,
                            employeeToken
                        )
                        savePatternPreviewPng(context, safeFileName, previewBytes).absolutePath
                    } catch (_: Exception) {
                        existingPattern?.previewLocalPath
                    }

                    // A missing server size or hash is filled in from the downloaded bytes, so the
                    // stored entry always has both.
                    val item = OnlinePattern(
                        brand = currentBrand,
                        model = currentModel,
                        patternName = patternName,
                        localFilePath = savedFile.absolutePath,
                        comment = patternInfo.comment,
                        previewLocalPath = preview,
                        remoteSize = serverFileSize ?: bytes.size.toLong(),
                        remoteHash = serverSha256 ?: sha256Hex(bytes),
                        remoteUpdatedAt = serverUpdatedAt
                    )

                    // An existing entry is replaced at the same index, which keeps the list order;
                    // a new one is appended.
                    if (existingIndex >= 0) {
                        targetPatterns[existingIndex] = item
                    } else {
                        targetPatterns += item
                        existingKeys += patternKey
                    }

                    downloaded += item
                } catch (e: Exception) {
                    // A failure for one file is recorded with its brand, model and filename, and
                    // the loop goes on to the next file.
                    errors += "$currentBrand | $currentModel | $filename: ${e.message}"
                }
            }
        } catch (e: Exception) {
            // A model-level failure whose message contains "404" or "[]" is treated as a model
            // with no patterns and is left out of the report.
            val message = e.message.orEmpty()
            if (!message.contains("404") && !message.contains("[]")) {
                errors += "$currentBrand | $currentModel: ${e.message}"
            }
        }
    }

    // The pattern list is saved only when something was downloaded. The sync meta is always
    // written, with the server count summed in this pass and the size of the working list.
    if (downloaded.isNotEmpty()) {
        saveOnlinePatterns(context, targetPatterns)
    }
    saveOnlinePatternSyncMeta(context, serverPltCount, targetPatterns.size)

    // The report shows at most ten errors; with 13 errors it prints ten lines and then a count of
    // 3 more.
    val report = buildString {
        append("Синхронизация с сервером КАСТОМСКИНС завершена.\n")
        append("Каталог: устройств ${catalog.byDeviceType.size}, брендов ${serverBrands.size}, моделей ${brandModelPairs.size}\n")
        append("На сервере PLT: $serverPltCount\n")
        append("В локальном кэше Android: ${targetPatterns.size}\n")
        append("Уже были в кэше, не скачивались повторно: ${skipped.size}\n")
        append("Скачано новых/обновлённых PLT: ${downloaded.size}\n")
        if (downloaded.isEmpty() && targetPatterns.isNotEmpty()) {
            append("\nНовых или изменённых лекал нет. Старый кэш оставлен без перезаливки.\n")
        }
        if (downloaded.isEmpty() && targetPatterns.isEmpty()) {
            append("\nЛокальный кэш пуст. Серверный каталог получен, но PLT не скачались через /patterns-info или /download.\n")
        }
        if (errors.isNotEmpty()) {
            append("\nОшибки/пропущенные модели:\n")
            errors.take(10).forEach { append("- $it\n") }
            if (errors.size > 10) append("... ещё: ${errors.size - 10}\n")
        }
    }

    targetPatterns to report
}
/**
 * Fetches a binary body with a 15 s connect timeout and a 90 s read timeout. A non-2xx status
 * throws with the error body, read as UTF-8, in the message. A null stream counts as an empty
 * body. Unlike the JSON helpers, the API key and token are sent without trimming.
 */
fun readProtectedBytes(
    urlString: String,
    apiKey: String,
    employeeToken: String?
): ByteArray {
    val connection = URL(urlString).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 15000
    connection.readTimeout = 90000
    // The key header is always sent, even when blank; the bearer token is added only when it is
    // present.
    connection.setRequestProperty("X-API-Key", apiKey)
    if (!employeeToken.isNullOrBlank()) {
        connection.setRequestProperty("Authorization", "Bearer $employeeToken")
    }
    connection.setRequestProperty("Accept", "application/octet-stream")

    val code = connection.responseCode
    val input = if (code in 200..299) {
        connection.inputStream
    } else {
        connection.errorStream
    }

    val bytes = input?.use { stream ->
        stream.readBytes()
    } ?: ByteArray(0)

    if (code !in 200..299) {
        val body = bytes.toString(Charsets.UTF_8)
        throw IllegalStateException("HTTP $code: $body")
    }

    return bytes
}


/**
 * Reads a JSON array of strings with a 30 s read timeout. Elements go through optString, with ""
 * where one is missing. A body that is not a JSON array makes JSONArray throw, and a non-2xx
 * status throws with the body in the message.
 */
fun readServerJsonArray(
    urlString: String,
    apiKey: String,
    employeeToken: String?
): List<String> {
    val connection = URL(urlString).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 15000
    connection.readTimeout = 30000
    connection.setRequestProperty("X-API-Key", apiKey.trim())
    if (!employeeToken.isNullOrBlank()) {
        connection.setRequestProperty("Authorization", "Bearer ${employeeToken.trim()}")
    }
    connection.setRequestProperty("accept", "application/json")

    val code = connection.responseCode
    val body = if (code in 200..299) {
        connection.inputStream.bufferedReader().use { it.readText() }
    } else {
        connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    if (code !in 200..299) {
        throw IllegalStateException("HTTP $code: $body")
    }

    val json = JSONArray(body)
    return buildList {
        for (i in 0 until json.length()) {
            add(json.optString(i, ""))
        }
    }
}

/**
 * Returns -1 on any failure or when no count is given; callers treat a negative value as unknown.
 * Without total_patterns from /patterns-stats it tries each count endpoint in order. It accepts
 * JSON "count", JSON "patterns", or a bare integer. A negative or unparseable value moves on to the
 * next endpoint. /system/status is the last resort.
 */
fun readServerPatternCountFast(
    serverUrl: String,
    apiKey: String,
    employeeToken: String?
): Int {
    // Any exception from the stats request becomes -1, so the count endpoints below are tried
    // next.
    val stats = try {
        val json = readServerJsonObject("$serverUrl/patterns-stats", apiKey, employeeToken)
        json.optInt("total_patterns", -1)
    } catch (_: Exception) {
        -1
    }
    if (stats >= 0) return stats

    val endpoints = listOf("$serverUrl/patterns/count", "$serverUrl/patterns-count")
    endpoints.forEach { url ->
        try {
            // If the body does not parse as a JSON object, it is read as a bare integer such as
            // "42".
            val raw = readProtectedText(url, apiKey, employeeToken).trim()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // This return leaves readServerPatternCountFast with the first non-negative count. A
            // negative one reaches return@forEach instead, and the loop moves to the next URL.
            return when {
                json != null && json.has("count") -> json.optInt("count", -1)
                json != null && json.has("patterns") -> json.optInt("patterns", -1)
                else -> raw.toIntOrNull() ?: -1
            }.takeIf { it >= 0 } ?: return@forEach
        } catch (_: Exception) {
        }
    }

    // A failed request, a body that is not JSON, or a missing "patterns" key all give -1.
    return try {
        val raw = readProtectedText("$serverUrl/system/status", apiKey, employeeToken)
        JSONObject(raw).optInt("patterns", -1)
    } catch (_: Exception) {
        -1
    }
}

/**
 * Strips trailing slashes and then a trailing "/api/models" from the catalog server URL, so a
 * value ending in "/api/models/" comes back with that path removed.
 */
private fun customskinsBridgesBaseUrl(): String {
    val serverUrl = customskinsCatalogServerUrl.trim().trimEnd('/')
    return serverUrl.removeSuffix("/api/models").trimEnd('/')
}

/**
 * Stores both counts and a timestamp in one apply call; the timestamp defaults to the current
 * wall-clock time. The three loaders below read these values back for the one-hour shortcut.
 */
fun saveOnlinePatternSyncMeta(
    context: Context,
    serverPatternCount: Int,
    localPatternCount: Int,
    syncedAtMillis: Long = System.currentTimeMillis()
) {
    context.getSharedPreferences("plt_sync_meta", Context.MODE_PRIVATE)
        .edit()
        .putInt("last_server_pattern_count", serverPatternCount)
        .putInt("last_local_pattern_count", localPatternCount)
        .putLong("last_pattern_sync_time", syncedAtMillis)
        .apply()
}

/**
 * 0 means no sync has been recorded, and the shortcut needs a value above 0.
 */
fun loadLastPatternSyncTime(context: Context): Long {
    return context.getSharedPreferences("plt_sync_meta", Context.MODE_PRIVATE)
        .getLong("last_pattern_sync_time", 0L)
}

/**
 * The -1 default never equals a local count above zero, so the count comparison fails until a sync
 * has been recorded.
 */
fun loadLastServerPatternCount(context: Context): Int {
    return context.getSharedPreferences("plt_sync_meta", Context.MODE_PRIVATE)
        .getInt("last_server_pattern_count", -1)
}

fun loadLastLocalPatternCount(context: Context): Int {
    return context.getSharedPreferences("plt_sync_meta", Context.MODE_PRIVATE)
        .getInt("last_local_pattern_count", -1)
}

/**
 * For example, "case_01.plt" gives "case_01", and "a.plt.PLT" gives "a.plt", because each suffix
 * is removed at most once.
 */
fun onlinePatternDisplayName(filename: String): String {
    return filename
        .removeSuffix(".plt")
        .removeSuffix(".PLT")
}

/**
 * URLEncoder does form encoding, which turns spaces into "+". A literal "+" in the input has
 * already become "%2B" by then, so the replace touches only spaces: "Model X 2" becomes
 * "Model%20X%202". A "/" is encoded as "%2F", so a name cannot add path segments.
 */
fun encodeServerPathPart(value: String): String {
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}

/**
 * Turns the 32-byte digest into 64 lowercase hex characters, two per byte, for comparison with the
 * lowercased server hash.
 */
fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Accepts a bare JSON array or an object holding a "patterns" or "files" array. Any other text
 * throws with its first 180 characters in the message. Items may be objects or plain filename
 * strings; items of any other type are skipped.
 */
fun readServerPatternInfoArray(
    urlString: String,
    apiKey: String,
    employeeToken: String?
): List<ServerPatternInfo> {
    val text = readServerJsonText(urlString, apiKey, employeeToken)
    val trimmed = text.trim()

    val array = when {
        trimmed.startsWith("[") -> JSONArray(trimmed)
        trimmed.startsWith("{") -> {
            val json = JSONObject(trimmed)
            json.optJSONArray("patterns")
                ?: json.optJSONArray("files")
                ?: throw IllegalStateException("Server response does not contain patterns/files array")
        }
        else -> throw IllegalStateException("GET $urlString -> non JSON: ${trimmed.take(180)}")
    }

    return buildList {
        for (i in 0 until array.length()) {
            // Each field tries its first key and then the fallbacks in turn; for example, filename
            // comes from "filename", else "name", else "". A blank hash or date becomes null.
            when (val item = array.opt(i)) {
                is JSONObject -> add(
                    ServerPatternInfo(
                        filename = item.optString("filename", item.optString("name", "")),
                        comment = item.optString("comment", ""),
                        previewUrl = item.optString("preview_url", item.optString("previewUrl", "")),
                        sha256 = item.optString("sha256", item.optString("sha_256", item.optString("hash", ""))).takeIf { it.isNotBlank() },
                        fileSize = when {
                            // Uses the first key present among file_size, size and bytes, and a
                            // negative value becomes null. For example, {"size": -1} gives null,
                            // while {"bytes": 0} gives 0, which the download check then ignores.
                            item.has("file_size") -> item.optLong("file_size", -1L)
                            item.has("size") -> item.optLong("size", -1L)
                            item.has("bytes") -> item.optLong("bytes", -1L)
                            else -> -1L
                        }.takeIf { it >= 0L },
                        updatedAt = item.optString("updated_at", item.optString("updatedAt", item.optString("modified_at", ""))).takeIf { it.isNotBlank() }
                    )
                )
                is String -> add(ServerPatternInfo(filename = item))
            }
        }
    }
}

/**
 * Rejects any trimmed body that does not start with "{". The error message includes the URL and
 * the first 180 characters of the body.
 */
private fun readServerJsonObject(
    urlString: String,
    apiKey: String,
    employeeToken: String?
): JSONObject {
    val text = readServerJsonText(urlString, apiKey, employeeToken).trim()
    if (!text.startsWith("{")) {
        throw IllegalStateException("GET $urlString -> non JSON object: ${text.take(180)}")
    }
    return JSONObject(text)
}

/**
 * Shared GET for the JSON endpoints: it trims the key and token, uses a 60 s read timeout, and
 * returns the full body as text. A non-2xx status throws with the URL, the code and the first 180
 * characters of the body.
 */
private fun readServerJsonText(
    urlString: String,
    apiKey: String,
    employeeToken: String?
): String {
    val connection = URL(urlString).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 15000
    connection.readTimeout = 60000
    connection.setRequestProperty("X-API-Key", apiKey.trim())
    if (!employeeToken.isNullOrBlank()) {
        connection.setRequestProperty("Authorization", "Bearer ${employeeToken.trim()}")
    }
    connection.setRequestProperty("accept", "application/json")

    val code = connection.responseCode
    val text = if (code in 200..299) {
        connection.inputStream.bufferedReader().use { it.readText() }
    } else {
        connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    if (code !in 200..299) {
        throw IllegalStateException("GET $urlString -> HTTP $code: ${text.take(180)}")
    }

    return text
}

/**
 * Checks its inputs only: a blank URL, or no key and no token, throws. It makes no network
 * request.
 */
fun checkCustomskinsServerAccess(
    serverUrl: String,
    apiKey: String,
    employeeToken: String? = null
) {
    val normalized = serverUrl.trim().trimEnd('/')
    if (normalized.isBlank()) {
        throw IllegalStateException("Не указан адрес сервера КАСТОМСКИНС")
    }

    if (apiKey.isBlank() && employeeToken.isNullOrBlank()) {
        throw IllegalStateException("Нет авторизации: войдите сотрудником или задайте API-ключ точки")
    }
}
