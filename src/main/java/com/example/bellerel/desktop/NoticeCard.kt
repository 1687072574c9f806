/*
 * Draws notices and their images: a card per notice, a viewer dialog, and a shared private image
 * composable. An image is named either by a Drive file id or by a full address, and noticeImageUrl
 * turns either into a URL. The image composable loads a bitmap on the IO dispatcher through
 * loadAsyncImageBitmap, with a cache file in a folder under the user's home, and shows a grey
 * placeholder until it has one. The card hands its image list and the clicked index to the caller,
 * which decides when to open the viewer.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A notice's image is a Drive file id (as the app saves it) or a full address. */
internal fun noticeImageUrl(image: String): String =
    if (image.startsWith("http")) image else "$GOOGLE_USERCONTENT_URL/d/$image"

/** One notice: title, date and time, its image (a click opens the viewer) and delete. */
@Composable
fun NoticeCard(notice: NoticeData, onDelete: () -> Unit, onImageClick: (List<String>, Int) -> Unit) {
    // A notice holds at most one image. A null or blank image gives an empty list, so no image row
    // is drawn.
    val images = listOfNotNull(notice.image?.takeIf { it.isNotBlank() })
    Card(Modifier.fillMaxWidth(), elevation = 2.dp) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(notice.title.orEmpty(), style = MaterialTheme.typography.h6)
                    // A missing date or time is left out, and the parts that remain are joined
                    // with two spaces.
                    Text(listOfNotNull(notice.date, notice.time).joinToString("  "), style = MaterialTheme.typography.caption)
                }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete notice") }
            }
            images.forEachIndexed { i, image ->
                Spacer(Modifier.height(8.dp))
                NoticeImage(image, ContentScale.Crop, Modifier.fillMaxWidth().height(180.dp).clickable { onImageClick(images, i) })
            }
        }
    }
}

/** The image viewer: one image at a time, with previous and next when there are several. */
@Composable
internal fun NoticeImageViewer(images: List<String>, startIndex: Int, onClose: () -> Unit) {
    // The viewer needs a non-empty list, which NewsFeedScreen ensures before opening it. The start
    // index is clamped into range, so 5 with three images becomes 2. The state is keyed on the
    // images and the start index, so a new set starts from its own index.
    val index = remember(images, startIndex) { mutableStateOf(startIndex.coerceIn(0, images.lastIndex)) }
    Dialog(onDismissRequest = onClose) {
        Surface(Modifier.size(720.dp, 560.dp)) {
            Column(Modifier.padding(12.dp)) {
                NoticeImage(images[index.value], ContentScale.Fit, Modifier.weight(1f).fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Previous and Next are disabled at the ends, which keeps the index inside the
                    // list.
                    TextButton(enabled = index.value > 0, onClick = { index.value-- }) { Text("Previous") }
                    Text("${index.value + 1} / ${images.size}", Modifier.weight(1f))
                    TextButton(enabled = index.value < images.lastIndex, onClick = { index.value++ }) { Text("Next") }
                    TextButton(onClick = onClose) { Text("Close") }
                }
            }
        }
    }
}

@Composable
private fun NoticeImage(image: String, scale: ContentScale, modifier: Modifier) {
    // Keyed on the image string, so a different image restarts the load.
    val bitmap by produceState<ImageBitmap?>(null, image) {
        value = withContext(Dispatchers.IO) {
            val cacheDir = File(System.getProperty("user.home"), ".eschool_rpg_image_cache").apply { mkdirs() }
            // The cache name keeps only the letters, digits, '-' and '_' of the image string, then
            // its last 80 characters, after "notice_". For example, "ab/c.d" becomes
            // "notice_abcd". Two strings that differ only in dropped characters, or before their
            // last 80 kept ones, share one cache file.
            val cacheKey = "notice_" + image.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.takeLast(80)
            loadAsyncImageBitmap(File(cacheDir, cacheKey), RemoteImage(noticeImageUrl(image), cacheKey))
        }
    }
    val loaded = bitmap
    if (loaded != null) {
        Image(loaded, contentDescription = "Notice image", modifier = modifier, contentScale = scale)
    } else {
        // The grey placeholder shows while loading and whenever the load returns null.
        Box(modifier.background(Color(0xFFE0E0E0)), contentAlignment = Alignment.Center) { Text("Image") }
    }
}
