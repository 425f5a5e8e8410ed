/*
 * Read-only queries over the type → brand → model map, each returning a sorted, de-duplicated list
 * without blank entries. Unknown keys give empty lists.
 */
package com.solraria.app

data class ServerDeviceCatalog(
    val byDeviceType: Map<String, Map<String, List<String>>>
) {
    fun getDeviceTypes(): List<String> =
        byDeviceType.keys.filter { it.isNotBlank() }.distinct().sorted()

    fun brandsFor(deviceType: String): List<String> =
        byDeviceType[deviceType]
            ?.keys
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?.sorted()
            .orEmpty()

    fun modelsFor(deviceType: String, brand: String): List<String> {
        val map = byDeviceType[deviceType] ?: return emptyList()
        // Brand lookup trims both sides and ignores case, so " apple" matches "Apple". The first
        // matching key wins.
        val key = map.entries.firstOrNull { it.key.trim().equals(brand.trim(), ignoreCase = true) }?.key
            ?: return emptyList()

        return (map[key] ?: emptyList())
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }
}
