/*
 * Adapts a key function taking index and student into an index-only lookup over the list.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

class MarksEntryKey(
    private val key: (Int, Student) -> Any,
    private val items: List<Student>
) : (Int) -> Any {
    /**
     * An index outside the list throws before the key function runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
