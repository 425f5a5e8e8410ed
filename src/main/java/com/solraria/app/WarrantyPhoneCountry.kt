/*
 * Pairs a country title with its phone number prefix.
 */
package com.solraria.app

data class WarrantyPhoneCountry(
    val title: String,
    val prefix: String
)
