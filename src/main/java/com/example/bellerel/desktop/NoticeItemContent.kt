/*
 * Renders one notice per list index and connects its delete and image callbacks to shared Compose
 * state. Clicking an image writes the image list and start index into the viewer states. Deleting
 * launches a coroutine that sends an HTTP DELETE for the notice's key and then calls loadNotices
 * with the same loading and notices states.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.ktor.client.request.delete
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one notice of the notices list, with delete and image viewer handling
 */
internal class NoticeItemContent(
    private val items: List<NoticeData>,
    private val scope: CoroutineScope,
    private val schoolId: String,
    private val authToken: String,
    private val isLoadingState: MutableState<Boolean>,
    private val noticesState: MutableState<List<NoticeData>>,
    private val viewerImagesState: MutableState<List<String>>,
    private val viewerStartIndexState: MutableState<Int>
) {

    /**
     * Runs as an extension on LazyItemScope, so it is called from a lazy list's item block with
     * that item's index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items' bounds throws here.
        val notice = items[index]
        NoticeCard(
            notice = notice,
            onDelete = {
                scope.launch { deleteNotice(scope, schoolId, authToken, notice, isLoadingState, noticesState) }
            },
            onImageClick = { images, startIndex ->
                viewerImagesState.value = images
                viewerStartIndexState.value = startIndex
            }
        )
    }
}

internal suspend fun deleteNotice(
    scope: CoroutineScope,
    schoolId: String,
    authToken: String,
    notice: NoticeData,
    isLoadingState: MutableState<Boolean>,
    noticesState: MutableState<List<NoticeData>>
) {
    // A blank key would address the whole Notice node and delete every notice.
    val key = notice.key?.takeIf { it.isNotBlank() } ?: return
    try {
        httpClient.delete("$FIREBASE_BASE_URL/$schoolId/Notice/$key.json?auth=$authToken")
        // The reload runs only after the delete returns without throwing.
        loadNotices(scope, schoolId, authToken, isLoadingState, noticesState)
    } catch (e: Exception) {
        // Failures are printed and not rethrown, so the notices state is left unchanged.
        e.printStackTrace()
    }
}
