/*
 * Adapts a per-item content-type lambda into a lookup by index over a list.
 */
package com.solraria.app

private class PatternItemContentTypeAt(
    private val contentType: (PatternItem) -> Any?,
    private val items: List<PatternItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
