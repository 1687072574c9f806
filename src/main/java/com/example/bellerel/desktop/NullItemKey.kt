/*
 * Item function that returns null for every item, whatever its value.
 */
package com.example.bellerel.desktop

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
