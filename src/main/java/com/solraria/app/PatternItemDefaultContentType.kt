/*
 * Default content-type function that returns null for every pattern item.
 */
package com.solraria.app

private object PatternItemDefaultContentType : (PatternItem) -> Void? {
    override fun invoke(p1: PatternItem): Void? = null
}
