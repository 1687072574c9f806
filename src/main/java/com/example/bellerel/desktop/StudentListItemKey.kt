/*
 * Turns a key function that takes an index and a student into a lookup by index alone over the
 * student list.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

class StudentListItemKey(
    private val key: (index: Int, item: Student) -> Any,
    private val items: List<Student>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
