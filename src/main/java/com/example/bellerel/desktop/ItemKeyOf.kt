/*
 * Maps an index to the key of the list item there; the untyped overload requires a Number
 * argument.
 */
package com.example.bellerel.desktop

class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    operator fun invoke(index: Int): Any? = key(items[index])
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
