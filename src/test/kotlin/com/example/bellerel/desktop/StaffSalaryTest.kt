package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StaffSalaryTest {
    @Test
    fun addedStaffIsListedFoundBySignInAndItsPermissionsSave() = BackendFixture().use { backend ->
        val admin = backend.signIn("admin-j25@school.test")
        runBlocking {
            val added = saveStaffMember(admin.uid, admin.token, DesktopStaff(name = "Asha Rao", email = "asha@school.test", designation = "Teacher"))!!
            val listed = loadSchoolStaff(admin.uid, admin.token).single()
            assertEquals(added.id, listed.id)
            assertEquals("asha@school.test", listed.email)
            val byEmail = StaffRemote.fetchByEmail("asha@school.test", admin.token)!![added.id!!]!!.jsonObject
            assertEquals(admin.uid, byEmail["schoolId"]!!.jsonPrimitive.content)

            assertTrue(saveStaffPermissions(admin.token, added.id!!, StaffPermissions(mark_attendance = true)))
            assertTrue(loadSchoolStaff(admin.uid, admin.token).single().permissions.mark_attendance)

            val staffList = mutableStateOf(listOf(listed))
            coroutineScope { StaffCardAction(this, listed, admin.token, admin.uid, mutableStateOf(false), staffList)(null) }
            assertEquals(emptyList<DesktopStaff>(), staffList.value)
        }
    }
}
