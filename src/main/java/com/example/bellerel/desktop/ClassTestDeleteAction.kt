/*
 * Wraps a delete callback and one test as a no-argument function.
 */
package com.example.bellerel.desktop

internal class ClassTestDeleteAction(
    private val onDelete: (ClassTestModel) -> Unit,
    private val test: ClassTestModel
) : () -> Unit {
    override fun invoke() {
        onDelete(test)
    }
}
