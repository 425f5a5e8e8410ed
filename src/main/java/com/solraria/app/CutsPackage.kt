package com.solraria.app

/**
 * pricePerCut is stored as given, not computed from price and cuts.
 */
data class CutsPackage(val cuts: Int, val price: Int, val pricePerCut: Int)
