/*
 * Bundles speed, force and pass count as integers, with no range checks.
 */
package com.solraria.app

data class CutSettings(val speed: Int, val force: Int, val passes: Int)
