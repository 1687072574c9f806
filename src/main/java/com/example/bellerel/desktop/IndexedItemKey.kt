/*
 * Adapts an index-and-item key function into an index-only key lookup over one list.
 */
package com.example.bellerel.desktop

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
