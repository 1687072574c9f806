package com.example.bellerel.desktop

/**
 * An index outside items still throws, even though the result is null.
 */
class ItemPlaceholder(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Reads the item at the index, but always yields null.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
