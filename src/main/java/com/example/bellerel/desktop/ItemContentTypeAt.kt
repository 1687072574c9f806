package com.example.bellerel.desktop

/**
 * Lambda implementation to access items by index for content type function
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items; the result may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
