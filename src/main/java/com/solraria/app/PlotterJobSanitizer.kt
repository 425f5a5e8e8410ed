/*
 * Converts a plotter job string into ISO-8859-1 bytes, one byte per character, for sending.
 */
package com.solraria.app

import java.nio.charset.Charset

object PlotterJobSanitizer {
    fun prepareForCut(
        rawPlt: String,
        material: MaterialPreset = MaterialPreset.KEEP,
        returnToOrigin: Boolean = false
    ): ByteArray {
        val result = rawPlt
        // Characters outside ISO-8859-1 become replacement bytes.
        return result.toByteArray(Charset.forName("ISO-8859-1"))
    }

    enum class MaterialPreset {
        POLYURETHANE,
        VINYL,
        KEEP
    }
}
