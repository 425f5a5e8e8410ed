/*
 * Identifies a device by brand and model name; equality compares both strings.
 */
package com.solraria.app

data class DeviceModel(val brand: String, val name: String)
