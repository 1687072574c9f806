/*
 * Maps an index to the content type of the list item there; non-Number arguments to the untyped
 * overload fail the cast.
 */
package com.example.bellerel.desktop

class ItemTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    operator fun invoke(index: Int): Any? = contentType(items[index])
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
