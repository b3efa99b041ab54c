/*
 * Checks a JSON endpoint for a versionCode newer than the installed build, asks the user in a
 * dialog, downloads the APK into the cache directory and passes it to the system package
 * installer. Network work runs on one single-thread executor. Dialogs, toasts and the installer
 * launch are posted to the main-thread handler. The flow is checkForUpdate, then fetchInfo, then
 * promptUpdate on the main thread, then download back on the executor, then install on the main
 * thread. A versionCode declined with the negative button is stored in shared preferences, so
 * automatic checks stay quiet until a different code is published.
 */
package digital.painelflux.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Gerencia a autoatualizacao do app. Compara a versionCode instalada com a
 * publicada no painel; quando ha versao nova, baixa o APK e abre o instalador
 * de pacotes do Android.
 */
class AppUpdateManager(private val activity: Activity) {

    companion object {
        /**
         * Default endpoint. fetchInfo uses the painelflux.versionUrl system property instead when
         * that property is set.
         */
        const val VERSION_URL = "https://player-updates.example/api/public/player/version"
        private const val TAG = "PainelFluxUpdate"
        /**
         * Holds the last declined versionCode, or 0 when none. 0 never matches a fetched code,
         * because fetchInfo rejects codes below 1.
         */
        private const val PREFS_KEY_SKIPPED = "update_skipped_code"
        private const val BUFFER_SIZE = 64 * 1024
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker runs checks and downloads in turn, so a download queued behind a check waits for
     * it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Blocks a second check while one is in flight. It is cleared as soon as fetchInfo returns,
     * before the result is handled.
     */
    private var running = false

    /** Informacao publicada no painel. */
    private data class UpdateInfo(val versionCode: Int, val versionName: String, val apkUrl: String)

    /**
     * With manual true, failures and the up-to-date case are reported by toast and the stored skip
     * is ignored. Automatic checks stay silent in those cases.
     */
    fun checkForUpdate(manual: Boolean = false) {
        if (running) return
        running = true
        executor.execute {
            val info = fetchInfo()
            running = false
            if (info == null) {
                if (manual) toastLater("Não foi possível verificar atualizações agora.")
                return@execute
            }
            // Example: a published versionCode 12 against an installed 12 or higher ends here with
            // no prompt.
            if (info.versionCode <= BuildConfig.VERSION_CODE) {
                if (manual) toastLater("O aplicativo já está atualizado (v${BuildConfig.VERSION_NAME}).")
                return@execute
            }
            // O usuario pediu "depois" para esta versao: nao repete nas checagens automaticas.
            if (!manual && skipped() == info.versionCode) return@execute
            // The dialog has to be built on the main thread, so it is posted to the handler.
            main.post { promptUpdate(info) }
        }
    }

    private fun fetchInfo(): UpdateInfo? {
        return try {
            val conn = URL(System.getProperty("painelflux.versionUrl", VERSION_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            val code = conn.responseCode
            // Any status outside 2xx is treated like a failed lookup and yields null.
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val apkUrl = json.optString("apkUrl")
            val versionCode = json.optInt("versionCode", 0)
            // optString returns an empty string and optInt returns the default 0 for absent keys.
            // So a response without apkUrl, or with versionCode 0 or below, is rejected.
            if (apkUrl.isEmpty() || versionCode <= 0) return null
            UpdateInfo(versionCode, json.optString("versionName", ""), apkUrl)
        } catch (error: Exception) {
            Log.w(TAG, "Falha ao consultar versao: ${error.message}")
            null
        }
    }

    private fun promptUpdate(info: UpdateInfo) {
        // If the activity is finishing, no dialog is shown and the update waits for the next
        // check.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("Nova versão disponível")
            .setMessage(
                "A versão ${info.versionName} do PainelFlux Player está pronta. " +
                    "Deseja atualizar agora? A tela configurada e o pareamento continuam salvos."
            )
            .setPositiveButton("Atualizar") { _, _ -> download(info) }
            .setNegativeButton("Depois") { _, _ -> skip(info.versionCode) }
            .show()
    }

    private fun download(info: UpdateInfo) {
        toastLater("Baixando a atualização…")
        executor.execute {
            // Fixed file name in the cache directory. Any earlier copy is deleted first, so each
            // download starts from an empty file.
            val target = File(activity.cacheDir, "painelflux-player-update.apk")
            var ok = false
            try {
                if (target.exists()) target.delete()
                val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 20000
                conn.readTimeout = 60000
                conn.instanceFollowRedirects = true
                // A status outside 2xx is thrown so it takes the same logging path as I/O errors.
                if (conn.responseCode !in 200..299) {
                    throw IllegalStateException("HTTP ${conn.responseCode}")
                }
                conn.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at end of stream, which ends the copy loop.
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // A zero-length file counts as a failure, so an empty body is reported instead of
                // being sent to the installer.
                ok = target.length() > 0
            } catch (error: Exception) {
                Log.w(TAG, "Falha ao baixar atualizacao: ${error.message}")
            }
            // Both installing and the toast happen on the main thread.
            main.post {
                if (ok) install(target)
                else toast("Não foi possível baixar a atualização. Tente novamente mais tarde.")
            }
        }
    }

    private fun install(apk: File) {
        try {
            // From API 24 a content URI comes from the FileProvider with authority packageName
            // plus ".updates". Older versions use a plain file URI.
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.updates",
                    apk
                )
            } else {
                Uri.fromFile(apk)
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Read permission lets the installer open the content URI. NEW_TASK starts the
                // installer in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (error: Exception) {
            Log.w(TAG, "Instalador bloqueado: ${error.message}")
            toast(
                "A TV bloqueou a instalação. Autorize a instalação de apps pelo " +
                    "PainelFlux Player e tente de novo."
            )
        }
    }

    private fun skipped(): Int =
        activity.getSharedPreferences("painelflux_player", Context.MODE_PRIVATE)
            .getInt(PREFS_KEY_SKIPPED, 0)

    private fun skip(versionCode: Int) {
        activity.getSharedPreferences("painelflux_player", Context.MODE_PRIVATE)
            .edit().putInt(PREFS_KEY_SKIPPED, versionCode).apply()
    }

    /**
     * Posts to the main thread so that code running on the executor can show a toast.
     */
    private fun toastLater(message: String) {
        main.post { toast(message) }
    }

    private fun toast(message: String) {
        // Nothing is shown once the activity is finishing.
        if (activity.isFinishing) return
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
