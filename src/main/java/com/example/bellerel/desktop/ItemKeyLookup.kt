/*
 * Maps a list index to the key of the item at that position.
 */
package com.example.bellerel.desktop

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
