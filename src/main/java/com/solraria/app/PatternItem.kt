/*
 * Describes one pattern; the image resource, file name and both local paths may be null, and the
 * comment defaults to empty.
 */
package com.solraria.app

data class PatternItem(
    val name: String,
    val imageRes: Int?,
    val pltFileName: String?,
    val localFilePath: String? = null,
    val comment: String = "",
    val previewLocalPath: String? = null
)
