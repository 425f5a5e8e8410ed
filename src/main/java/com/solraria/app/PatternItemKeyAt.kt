/*
 * Adapts a per-item key lambda into a lookup by index over items.
 */
package com.solraria.app

private class PatternItemKeyAt(
    private val key: (PatternItem) -> Any,
    private val items: List<PatternItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
