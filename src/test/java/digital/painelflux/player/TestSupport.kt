/*
 * Provides a local HTTP server with canned routes and hit counts, a polling wait that keeps the
 * main looper running, and lookups for the activity's WebView and bridge.
 */
package digital.painelflux.player

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Local HTTP server of the tests: answers each route with its status and bytes, counts the hits. */
class TestServer : NanoHTTPD("127.0.0.1", 0) {
  /**
   * Filled in by tests, mapping a path to its status and body; concurrent maps because NanoHTTPD
   * serves on its own threads.
   */
  val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
  val hits = ConcurrentHashMap<String, AtomicInteger>()
  val base: String get() = "http://127.0.0.1:$listeningPort"

  /**
   * Port 0 lets the system pick a free port, exposed through base; daemon threads don't keep the
   * JVM alive.
   */
  init { start(SOCKET_READ_TIMEOUT, true) }

  fun hitsOf(path: String): Int = hits[path]?.get() ?: 0

  override fun serve(session: IHTTPSession): Response {
    // Every request is counted, including those answered with 404.
    hits.computeIfAbsent(session.uri) { AtomicInteger() }.incrementAndGet()
    val (status, body) = routes[session.uri] ?: (404 to ByteArray(0))
    return newFixedLengthResponse(
      Response.Status.lookup(status), "application/octet-stream", ByteArrayInputStream(body), body.size.toLong()
    )
  }
}

/** Runs the main looper until [done] holds, for at most ten seconds. */
fun waitFor(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (true) {
    // Idling runs work posted to the main thread before each check.
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    assertTrue("condition not met in time", System.currentTimeMillis() < end)
    Thread.sleep(20)
  }
}

fun webViewOf(activity: MainActivity): WebView =
  activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The bridge as the activity registered it for the page. */
fun bridgeOf(activity: MainActivity): PainelFluxBridge =
  shadowOf(webViewOf(activity)).getJavascriptInterface("PainelFlux") as PainelFluxBridge
