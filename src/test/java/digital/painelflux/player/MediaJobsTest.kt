/*
 * Drives the media cache through the bridge the activity registers, against a local test server,
 * checking playlist sync, local serving, clearing and device info. Each test gets a fresh server
 * and activity, both torn down afterwards.
 */
package digital.painelflux.player

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {

  private val server = TestServer()
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val bridge = bridgeOf(controller.get())

  @After
  fun tearDown() {
    controller.destroy()
    server.stop()
  }

  /**
   * Registers a route for each id and returns a JSON playlist; for example serve("a") gives
   * [{"id":"a","url":"<base>/a"}] and makes /a answer "bytes of a".
   */
  private fun serve(vararg ids: String) = ids.joinToString(",", "[", "]") { id ->
    server.routes["/$id"] = 200 to "bytes of $id".toByteArray()
    """{"id":"$id","url":"${server.base}/$id"}"""
  }

  private fun cachedCount() = JSONObject(bridge.deviceInfo()).getInt("cachedCount")

  @Test
  fun syncDownloadsEachItemOnceDropsBadEntriesAndDeletesUnlisted() {
    val playlist = serve("a", "b")
    // Drops the closing bracket to append an entry with no id and one with an ftp url; only a and
    // b may end up cached.
    bridge.syncPlaylist(playlist.dropLast(1) + """,{"url":"${server.base}/a"},{"id":"c","url":"ftp://x/c"}]""")
    waitFor { bridge.isMediaCached("a") && bridge.isMediaCached("b") }
    assertEquals(2, cachedCount())

    // Resyncing, invalid JSON and then a list with only a must leave a downloaded once and b
    // deleted.
    bridge.syncPlaylist(playlist)
    bridge.syncPlaylist("not json")
    bridge.syncPlaylist(serve("a"))
    waitFor { !bridge.isMediaCached("b") }
    assertTrue(bridge.isMediaCached("a"))
    assertEquals(1, server.hitsOf("/a"))
    assertEquals(1, cachedCount())
  }

  @Test
  fun cachedMediaIsServedLocallyAndDistinctIdsStayApart() {
    val original = "${server.base}/a.b"
    assertFalse(bridge.isMediaCached("a.b"))
    // An uncached id falls back to the original url passed in.
    assertEquals(original, bridge.getLocalUrl("a.b", original))

    // Ids a.b and a_b must map to separate cache entries, each with its own bytes.
    bridge.syncPlaylist(serve("a.b", "a_b"))
    waitFor { bridge.isMediaCached("a.b") && bridge.isMediaCached("a_b") }
    assertEquals("http://127.0.0.1:8765/media/a.b", bridge.getLocalUrl("a.b", original))
    for (id in listOf("a.b", "a_b")) {
      assertArrayEquals("bytes of $id".toByteArray(), URL(bridge.getLocalUrl(id, "")).readBytes())
    }
    // An id absent from the cache gets 404 from the local server.
    val missing = URL("http://127.0.0.1:8765/media/other").openConnection() as HttpURLConnection
    assertEquals(404, missing.responseCode)
  }

  @Test
  fun clearCacheEmptiesTheCache() {
    bridge.syncPlaylist(serve("a"))
    waitFor { bridge.isMediaCached("a") }
    bridge.clearCache()
    waitFor { cachedCount() == 0 }
    assertFalse(bridge.isMediaCached("a"))
  }

  @Test
  fun deviceInfoReportsTheAppAndTheCache() {
    bridge.syncPlaylist(serve("a", "b"))
    waitFor { cachedCount() == 2 }
    val info = JSONObject(bridge.deviceInfo())
    assertEquals("1.2.0", info.getString("appVersion"))
    assertEquals("android", info.getString("platform"))
    assertTrue(info.has("freeBytes") && info.has("totalBytes"))
    assertTrue(bridge.isAvailable())
  }
}
