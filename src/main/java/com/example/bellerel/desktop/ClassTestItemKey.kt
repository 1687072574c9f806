/*
 * Maps a list index to the key computed for that class test.
 */
package com.example.bellerel.desktop

internal class ClassTestItemKey(
    private val key: (ClassTestModel) -> Any,
    private val items: List<ClassTestModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
