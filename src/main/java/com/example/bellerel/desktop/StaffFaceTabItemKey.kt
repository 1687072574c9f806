/*
 * Adapts an (index, item) key function into a lookup by index alone.
 */
package com.example.bellerel.desktop

internal data class StaffFaceTabItemKey(
    val key: (Int, Any) -> Any,
    val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
