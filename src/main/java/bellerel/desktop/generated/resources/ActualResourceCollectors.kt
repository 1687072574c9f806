/*
 * Attaches five extension properties to Res, one for each resource kind. Each is a mutable map
 * from a string key to that kind's resource. Each map starts empty and is created lazily on first
 * read, and later reads return the same instance.
 */
package bellerel.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * By default `by lazy` initializes under synchronization, so each property yields a single map;
 * `mutableMapOf` keeps insertion order when iterating.
 */
@InternalResourceApi
internal val Res.allDrawableResources: MutableMap<String, DrawableResource> by lazy {
  mutableMapOf<String, DrawableResource>()
}

@InternalResourceApi
internal val Res.allStringResources: MutableMap<String, StringResource> by lazy {
  mutableMapOf<String, StringResource>()
}

@InternalResourceApi
internal val Res.allStringArrayResources: MutableMap<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}

@InternalResourceApi
internal val Res.allPluralStringResources: MutableMap<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}

@InternalResourceApi
internal val Res.allFontResources: MutableMap<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>()
}
