package com.example.bellerel.desktop

/**
 * Lookup function for item content types
 */
class ItemContentTypeLookup(
    private val contentType: (DashboardItemData) -> Any?,
    private val items: List<DashboardItemData>
) : (Int) -> Any? {
    /**
     * Content type may be null; idx outside items' bounds throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
