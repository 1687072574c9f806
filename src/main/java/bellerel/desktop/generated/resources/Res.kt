/*
 * Res resolves resource paths under one fixed composeResources folder: readBytes suspends while
 * loading a file's bytes, and getUri returns its URI string.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package bellerel.desktop.generated.resources

public object Res {
  /**
   * The path is appended after a slash, so "a.png" resolves to that folder's a.png.
   */
  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/bellerel.desktop.generated.resources/$path")

  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/bellerel.desktop.generated.resources/$path")

  public object drawable
  public object string
  public object array
  public object plurals
  public object font
}
