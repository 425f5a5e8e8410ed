/*
 * Holds a plotter's name, mode, vendor and product ids, device name and status text.
 */
package com.solraria.app

data class DetectedPlotter(
    val name: String,
    val mode: String,
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val status: String
)
