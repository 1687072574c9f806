/*
 * Renders one row of a lazy student list by passing the student at the given index to
 * DetailedStudentListItem. Its callbacks launch coroutines in the given scope. Opening the portal
 * calls loadStudentPortal. An edit calls updateStudentInFirebase and then, only if that succeeds,
 * calls refreshStudentList. Both paths take the same mutable states for the selected class, the
 * selected section, the students and the loading flag, so their updates reach whatever else reads
 * those states.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StudentListItem(
    private val items: List<Student>,
    private val userRole: UserRole,
    private val userEmail: String,
    private val scope: CoroutineScope,
    private val schoolId: String,
    private val authToken: String,
    private val selectedClassState: MutableState<String?>,
    private val studentsState: MutableState<List<Student>>,
    private val isLoadingState: MutableState<Boolean>,
    private val selectedSectionState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, because an index out of range makes List.get throw
        // IndexOutOfBoundsException.
        val student = items[index]
        // The number shown is one-based, so the student at index 0 is displayed as 1.
        DetailedStudentListItem(
            index = index + 1,
            student = student,
            userRole = userRole,
            userEmail = userEmail,
            onLaunchStudentPortal = {
                scope.launch {
                    loadStudentPortal(
                        schoolId,
                        student,
                        authToken,
                        scope,
                        selectedClassState,
                        studentsState,
                        isLoadingState,
                        selectedSectionState
                    )
                }
            },
            onStudentUpdated = { updatedStudent ->
                scope.launch {
                    val success = updateStudentInFirebase(
                        schoolId,
                        updatedStudent,
                        authToken
                    )
                    // If the update returns false, the list is not refreshed.
                    if (success) {
                        refreshStudentList(
                            scope,
                            selectedClassState,
                            studentsState,
                            schoolId,
                            authToken,
                            isLoadingState,
                            selectedSectionState
                        )
                    }
                }
            }
        )
    }

}
