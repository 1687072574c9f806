/*
 * Runs one notice through its whole life against the fixture: it is added with an image, listed,
 * its image fetched, and then deleted. The admin's settings and Drive access are set up first, for
 * the same email that addNotice is given. addNotice reports success by returning null. loadNotices
 * and deleteNotice write into the isLoading and notices states passed to them.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class NewsFeedTest {
    @Test
    fun aNoticeWithAnImageIsAddedListedAndDeleted() = BackendFixture().use { backend ->
        val email = "admin@school.test"
        val admin = backend.signIn(email)
        saveSettings(UserSettings(UserRole.Admin, admin.uid, admin.token, true, email))
        // withBrowserAs answers the Drive consent page as this email, standing in for a real
        // browser.
        withBrowserAs(email) { runBlocking { DesktopGoogleDriveService.requestDriveAccess(email) } }
        updateGoogleDriveAccess(true)
        val photo = File(backend.home, "notice.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        val isLoading = mutableStateOf(false)
        val notices = mutableStateOf<List<NoticeData>>(emptyList())

        runBlocking {
            assertNull(addNotice(admin.uid, admin.token, email, "Sports day", "01-02-2026", "09:00 AM", photo))
            loadNotices(this, admin.uid, admin.token, isLoading, notices)
        }
        val notice = notices.value.single()
        assertEquals("Sports day", notice.title)
        val image = runBlocking { httpClient.get(noticeImageUrl(notice.image!!)).readBytes() }
        // The bytes fetched from the notice's image URL must match the file exactly.
        assertArrayEquals(photo.readBytes(), image)

        // A notice with an empty key deletes nothing, so the reload still finds the one notice.
        runBlocking { deleteNotice(this, admin.uid, admin.token, notice.copy(key = ""), isLoading, notices) }
        runBlocking { loadNotices(this, admin.uid, admin.token, isLoading, notices) }
        assertEquals(1, notices.value.size)
        runBlocking { deleteNotice(this, admin.uid, admin.token, notice, isLoading, notices) }
        // Deleting with the real key empties the list without a reload.
        assertEquals(emptyList<NoticeData>(), notices.value)
    }
}
