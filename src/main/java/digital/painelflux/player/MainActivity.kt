/*
 * Builds a full-screen WebView with JavaScript and DOM storage, exposes the cache and a manual
 * update trigger to the page as PainelFlux, then starts the local media server and an automatic
 * update check.
 */
package digital.painelflux.player

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Mostra a pagina do player do painel em tela cheia. */
class MainActivity : Activity() {

  companion object {
    const val PLAYER_URL = "https://player.painelflux.example/player"
  }

  private lateinit var server: LocalMediaServer

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val cache = MediaCacheManager(this)
    val updater = AppUpdateManager(this)
    val web = WebView(this)
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    // The lambda passes manual = true, which sets page requests apart from the automatic check run
    // at the end of onCreate.
    web.addJavascriptInterface(PainelFluxBridge(cache) { updater.checkForUpdate(manual = true) }, "PainelFlux")
    setContentView(web)
    web.loadUrl(PLAYER_URL)
    server = LocalMediaServer(cache).apply { start() }
    updater.checkForUpdate()
  }

  override fun onDestroy() {
    server.stop()
    super.onDestroy()
  }
}
