/*
 * Holds state for four sections in two SharedPreferences files. Machine profiles are JSON strings
 * under "current" and "profiles" in one file. Operators, order table headers and company
 * management sit under their own keys in a shared named-list file. Profile JSON conversion lives
 * in ProtectedFileStorage: MachineProfilePrefs borrows its internal extension functions through
 * with(), so storage and export share one key layout. Each load returns null or defaults when its
 * key was never written, and each save replaces the whole value stored under its key.
 */
package com.solraria.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Settings of other product lines that ProtectedFileStorage exports and imports:
// machine profiles, operators, order table headers and partner companies. Nothing in this app
// calls that export; each object keeps its state in SharedPreferences with only the members the
// export and import use.

object MachineProfilePrefs {
    /**
     * These defaults equal the fallbacks in toProtectedProfileSettings, so a default instance and
     * a JSON object missing every key load the same; change both together.
     */
    data class ProfileSettings(
        val movePower: Int = 300,
        val cutPower: Int = 600,
        val caliperPower: Int = 600,
        val moveMaxSpeed: Int = 80,
        val cutSpeed: Int = 25,
        val caliperSpeed: Int = 25,
        val moveSpeedRU: Int = 80,
        val moveSpeedLD: Int = 80,
        val devicePresetVersion: Int = -1,
        val initRx1Ui: Int = -3,
        val initRx2Ui: Int = 207,
        val insertionOffsetUi: Int = 10,
        val exitOffsetUi: Int = 10,
        val initRespectLimitsUi: Boolean = false,
        val customGcodeEnabled: Boolean = false,
        val customBeforeInit: String = "",
        val customBeforeCutting: String = "",
        val customAfterCut: String = "",
        val startPowerPx: Float = 10f,
        val endPowerPx: Float = 12f,
        val useVariablePowerPerSegment: Boolean = false,
        val moveMaxSpeedPxS: Float = 0f,
        val blockCuttingGcodeUi: Boolean = false,
        val cutAccelerationPercent: Int = -1,
        val machineCutParamsSelected: Boolean = false,
        val selectedMachineMaterialProfileId: String = "",
        val selectedMachineParamsModel: String = "",
        val cutMode: String = "",
        val machineSpeedEditable: Boolean = true,
        val showBlockCuttingGcodeUi: Boolean = true,
        val selectedMachineParamsDir: String = "Models",
        val cacheWebParamsEnabled: Boolean = false
    )

    /**
     * Each value is stored as a type tag plus a value; on read, a tag other than string, int or
     * boolean drops that entry.
     */
    sealed class ProfileValue {
        data class StringValue(val value: String) : ProfileValue()
        data class IntValue(val value: Int) : ProfileValue()
        data class BooleanValue(val value: Boolean) : ProfileValue()
    }

    data class StoredProfile(
        val settings: ProfileSettings,
        val userSetParams: Map<String, ProfileValue>,
        val finalProfile: MachineRegistry.MachineParamsProfile?
    )

    private fun prefs(context: Context) = context.getSharedPreferences("machine_profile_prefs", Context.MODE_PRIVATE)

    /**
     * A missing "current" key gives default settings, but a stored string that is not valid JSON
     * makes the JSONObject constructor throw.
     */
    fun loadCurrent(context: Context): ProfileSettings = with(ProtectedFileStorage) {
        prefs(context).getString("current", null)?.let { JSONObject(it).toProtectedProfileSettings() } ?: ProfileSettings()
    }

    fun saveCurrent(context: Context, settings: ProfileSettings) = with(ProtectedFileStorage) {
        prefs(context).edit().putString("current", settings.toLegacyJson().toString()).apply()
    }

    /**
     * With no stored profiles this parses "{}" and returns an empty map. getJSONObject throws if
     * any entry is not an object, whereas import skips such entries.
     */
    fun loadProfiles(context: Context): Map<String, StoredProfile> = with(ProtectedFileStorage) {
        val json = JSONObject(prefs(context).getString("profiles", null) ?: "{}")
        json.keys().asSequence().associateWith { json.getJSONObject(it).toProtectedProfileStored() }
    }

    /**
     * The stored map is replaced as a whole, so any id left out of profiles is removed.
     */
    fun saveProfiles(context: Context, profiles: Map<String, StoredProfile>) = with(ProtectedFileStorage) {
        val json = JSONObject()
        profiles.forEach { (id, profile) -> json.put(id, profile.toProtectedProfileJson()) }
        prefs(context).edit().putString("profiles", json.toString()).apply()
    }
}

object MachineRegistry {
    data class MachineParamsProfile(
        val name: String,
        val userSetParams: Map<String, MachineProfilePrefs.ProfileValue>
    )
}

/**
 * One file shared by the three objects below, which stay apart only through their distinct keys.
 */
private fun namedListPrefs(context: Context) = context.getSharedPreferences("named_list_prefs", Context.MODE_PRIVATE)

/**
 * Returns null when the key was never written, so callers can tell that apart from a saved empty
 * list.
 */
private fun readStringList(context: Context, key: String): List<String>? {
    val raw = namedListPrefs(context).getString(key, null) ?: return null
    val array = JSONArray(raw)
    return List(array.length()) { array.optString(it, "") }
}

private fun writeStringList(context: Context, key: String, values: List<String>) {
    namedListPrefs(context).edit().putString(key, JSONArray(values).toString()).apply()
}

object OperatorPrefs {
    data class State(val selectedOperatorName: String, val names: List<String>)

    /**
     * No state is returned until names have been saved at least once. The selected name then
     * defaults to "" and is not checked against the list.
     */
    fun loadState(context: Context): State? {
        val names = readStringList(context, "operator_names") ?: return null
        return State(namedListPrefs(context).getString("operator_selected", "").orEmpty(), names)
    }

    fun saveSelectedOperatorName(context: Context, name: String) {
        namedListPrefs(context).edit().putString("operator_selected", name).apply()
    }

    fun saveNames(context: Context, names: List<String>) = writeStringList(context, "operator_names", names)
}

object OrderTableHeaderPrefs {
    data class State(val selectedHeader: String, val headers: List<String>)

    fun loadState(context: Context): State? {
        val headers = readStringList(context, "order_headers") ?: return null
        return State(namedListPrefs(context).getString("order_header_selected", "").orEmpty(), headers)
    }

    fun saveSelectedHeader(context: Context, header: String) {
        namedListPrefs(context).edit().putString("order_header_selected", header).apply()
    }

    fun saveHeaders(context: Context, headers: List<String>) = writeStringList(context, "order_headers", headers)
}

data class PendingPartnerEmail(val status: String, val partnerKey: String?, val message: String)

data class CompanyAdminInfo(val email: String, val displayName: String)

object CompanyManagementPrefs {
    data class State(
        val partnerCompanies: Map<String, PendingPartnerEmail?>,
        val companyAdmins: Map<String, List<CompanyAdminInfo>>
    )

    /**
     * Kept as the JSON that ProtectedFileStorage writes for this section.
     */
    fun loadState(context: Context): State? {
        /**
         * Both nested objects are read with getJSONObject, so a stored value missing either one
         * throws; saveState always writes both.
         */
        val raw = namedListPrefs(context).getString("company_management", null) ?: return null
        val json = JSONObject(raw)
        val partners = json.getJSONObject("partnerCompanies")
        val admins = json.getJSONObject("companyAdmins")
        return State(
            partnerCompanies = partners.keys().asSequence().associateWith { key ->
                partners.optJSONObject(key)?.let {
                    // A blank partnerKey reads back as null, matching the "" that saveState writes
                    // for a null key.
                    PendingPartnerEmail(it.optString("status"), it.optString("partnerKey").takeIf { k -> k.isNotBlank() }, it.optString("message"))
                }
            },
            companyAdmins = admins.keys().asSequence().associateWith { key ->
                val array = admins.getJSONArray(key)
                // Each admin entry must be an object, or getJSONObject throws.
                List(array.length()) { CompanyAdminInfo(array.getJSONObject(it).optString("email"), array.getJSONObject(it).optString("displayName")) }
            }
        )
    }

    fun saveState(context: Context, state: State) {
        val partners = JSONObject()
        // A null value is written as JSONObject.NULL, which optJSONObject in loadState reads as
        // null, so the company key survives the round trip with a null value.
        state.partnerCompanies.forEach { (key, email) ->
            partners.put(key, email?.let { JSONObject().put("status", it.status).put("partnerKey", it.partnerKey ?: "").put("message", it.message) } ?: JSONObject.NULL)
        }
        val admins = JSONObject()
        state.companyAdmins.forEach { (key, list) ->
            admins.put(key, JSONArray(list.map { JSONObject().put("email", it.email).put("displayName", it.displayName) }))
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // loadState right after this already sees the new value.
        namedListPrefs(context).edit()
            .putString("company_management", JSONObject().put("partnerCompanies", partners).put("companyAdmins", admins).toString())
            .apply()
    }
}
