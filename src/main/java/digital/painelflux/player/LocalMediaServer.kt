/*
 * Serves cached media over loopback HTTP, streaming the cache file found for the id after /media/.
 */
package digital.painelflux.player

import fi.iki.elonen.NanoHTTPD
import java.io.FileInputStream

/** Serve as midias em cache em http://127.0.0.1:8765/media/<id>, o endereco de getLocalUrl. */
class LocalMediaServer(private val cache: MediaCacheManager) : NanoHTTPD("127.0.0.1", 8765) {

  override fun serve(session: IHTTPSession): Response {
    val id = session.uri.removePrefix("/media/")
    // An unchanged uri means the /media/ prefix was absent, so paths like /other and ids not in
    // the cache both get 404.
    if (id == session.uri || !cache.isCached(id)) {
      return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
    }
    val file = cache.fileFor(id)
    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", FileInputStream(file), file.length())
  }
}
