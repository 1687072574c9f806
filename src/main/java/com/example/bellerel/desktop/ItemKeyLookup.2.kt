package com.example.bellerel.desktop

/**
 * Lookup function for item keys
 */
class ItemKeyLookup(
    private val key: (DashboardItemData) -> Any,
    private val items: List<DashboardItemData>
) : (Int) -> Any {
    /**
     * Key must be non-null; idx outside items' bounds throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
