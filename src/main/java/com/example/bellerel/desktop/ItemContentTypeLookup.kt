/*
 * Maps a list index to the content type of the item at that position.
 */
package com.example.bellerel.desktop

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
