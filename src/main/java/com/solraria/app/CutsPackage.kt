package com.solraria.app

/**
 * pricePerCut is stored as given, not computed from totalPrice and cuts.
 */
data class CutsPackage(val cuts: Int, val totalPrice: Int, val pricePerCut: Int)
