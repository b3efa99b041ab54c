/*
 * Keeps playlist media as local files named after each media id, in an app folder. sync queues a
 * cleanup and then one download per missing item on a single background thread, so these tasks and
 * clearAll run one at a time, in the order they were submitted. A download writes to a .tmp file
 * first. Only a non-empty .bin file counts as cached.
 */
package digital.painelflux.player

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Gerencia o cache local das midias das playlists. */
class MediaCacheManager(context: Context) {

  /**
   * Chosen once at construction; every file path below is built from it.
   */
  private val root: File = resolveRoot(context)
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Holds the ids that are queued or downloading. Each entry is removed in finally, so a failed
   * download is tried again on the next sync.
   */
  private val inFlight = ConcurrentHashMap<String, Boolean>()

  private fun resolveRoot(context: Context): File {
    val external = try {
      context.getExternalFilesDir("media")
    } catch (e: Exception) { Log.w(TAG, "Armazenamento externo indisponivel: ${e.message}"); null }
    // The external app folder is used only if it exists or can be created and is writable.
    // Otherwise the internal filesDir/media is used.
    if (external != null && (external.exists() || external.mkdirs()) && external.canWrite()) {
      return external
    }
    val internal = File(context.filesDir, "media")
    internal.mkdirs()
    return internal
  }

  fun fileFor(mediaId: String): File = File(root, "${safeName(mediaId)}.bin")
  fun isCached(mediaId: String): Boolean {
    val f = fileFor(mediaId); return f.exists() && f.length() > 0
  }
  fun cachedCount(): Int = root.listFiles()?.count { it.name.endsWith(".bin") && it.length() > 0 } ?: 0
  fun storageRoot(): File = root
  fun clearAll() { executor.execute { root.listFiles()?.forEach { it.delete() } } }

  /** Garante o cache dos itens desta playlist e limpa o que nao e mais usado. */
  fun sync(items: List<CacheItem>) {
    // The names match those produced by fileFor, so "promo/01.mp4" keeps "promo%2F01.mp4.bin". An
    // empty list makes cleanup delete every file.
    val wanted = items.map { "${safeName(it.id)}.bin" }.toSet()
    // Queued before the downloads on the one-thread executor, so cleanup never deletes a .tmp that
    // a download is still writing.
    executor.execute { cleanup(wanted) }
    for (item in items) {
      if (isCached(item.id)) continue
      if (inFlight.putIfAbsent(item.id, true) != null) continue
      executor.execute {
        try { download(item) } catch (e: Exception) {
          Log.w(TAG, "Falha ao baixar ${item.id}: ${e.message}")
        } finally { inFlight.remove(item.id) }
      }
    }
  }

  private fun cleanup(keep: Set<String>) {
    root.listFiles()?.forEach { f ->
      if (f.name.endsWith(".tmp") || f.name !in keep) f.delete()
    }
  }

  private fun download(item: CacheItem) {
    val target = fileFor(item.id)
    val tmp = File(root, "${safeName(item.id)}.tmp")
    tmp.delete()
    val conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 20000; readTimeout = 30000; instanceFollowRedirects = true
    }
    try {
      if (conn.responseCode !in 200..299) return
      val expected = conn.contentLengthLong
      conn.inputStream.use { input ->
        FileOutputStream(tmp).use { out ->
          val buffer = ByteArray(BUFFER_SIZE)
          var read: Int
          while (input.read(buffer).also { read = it } > 0) out.write(buffer, 0, read)
          out.flush()
        }
      }
      // contentLengthLong is -1 when the length is unknown, which skips this check. With 1000
      // bytes expected and 800 received, the partial file is dropped.
      if (expected > 0 && tmp.length() != expected) { tmp.delete(); return }
      if (tmp.length() > 0) {
        target.delete()
        // The .bin name appears only after the whole body is written, so isCached never sees a
        // partly written file.
        tmp.renameTo(target)
      } else {
        tmp.delete()
      }
    } finally { conn.disconnect() }
  }

  /**
   * Example: "promo/01.mp4" becomes "promo%2F01.mp4". The encoding is reversible, so distinct ids
   * give distinct names.
   */
  private fun safeName(mediaId: String): String = URLEncoder.encode(mediaId, "UTF-8")

  data class CacheItem(val id: String, val url: String)

  companion object {
    private const val TAG = "PainelFluxCache"
    private const val BUFFER_SIZE = 64 * 1024
  }
}
