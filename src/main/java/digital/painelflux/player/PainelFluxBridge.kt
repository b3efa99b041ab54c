/*
 * Exposes the media cache to JavaScript in a WebView. Playlist JSON is parsed into items for
 * MediaCacheManager.sync. The other methods report the cache state, clear the cache, run the
 * update callback or describe the device as JSON.
 */
package digital.painelflux.player

import android.os.StatFs
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/** Ponte JavaScript do player. */
class PainelFluxBridge(
  private val cache: MediaCacheManager,
  private val onCheckUpdate: () -> Unit = {},
) {

  @JavascriptInterface fun isAvailable(): Boolean = true

  /** Recebe o JSON da playlist. items: [{ id, url }] */
  @JavascriptInterface
  fun syncPlaylist(json: String) {
    val list = mutableListOf<MediaCacheManager.CacheItem>()
    try {
      val arr = JSONArray(json)
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id")
        val url = o.optString("url")
        // optString returns "" for a missing key. Entries with no id, or with a url that does not
        // start with "http", are dropped.
        if (id.isNotEmpty() && url.startsWith("http")) list.add(MediaCacheManager.CacheItem(id, url))
      }
    } catch (e: Exception) { return }
    cache.sync(list)
  }

  @JavascriptInterface
  fun isMediaCached(mediaId: String): Boolean = cache.isCached(mediaId)

  @JavascriptInterface fun clearCache() { cache.clearAll() }

  @JavascriptInterface
  fun checkAppUpdate() { onCheckUpdate() }

  /** Devolve http://127.0.0.1:8765/media/<id> se em cache, senao a URL original. */
  @JavascriptInterface
  fun getLocalUrl(mediaId: String, originalUrl: String): String =
    if (cache.isCached(mediaId)) "http://127.0.0.1:8765/media/$mediaId" else originalUrl

  @JavascriptInterface
  fun deviceInfo(): String {
    val obj = JSONObject()
    obj.put("appVersion", BuildConfig.VERSION_NAME)
    obj.put("platform", "android")
    obj.put("cachedCount", cache.cachedCount())
    try {
      val stat = StatFs(cache.storageRoot().absolutePath)
      obj.put("freeBytes", stat.availableBytes)
      obj.put("totalBytes", stat.totalBytes)
    } catch (e: Exception) { /* ignore */ }
    return obj.toString()
  }
}
