/*
 * Tests the update flow end to end: a test server publishes version JSON and an APK, and the tests
 * drive the dialog, the installer intent, the skip-on-later rule and the manual check's toasts
 * through Robolectric.
 */
package digital.painelflux.player

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {

  private val server = TestServer()
  private var controller: ActivityController<MainActivity>? = null

  @Before
  fun pointTheCheckAtTheTestServer() {
    // The tests rely on the update check reading its version url from this property; it is cleared
    // after each test.
    System.setProperty("painelflux.versionUrl", "${server.base}/version")
  }

  @After
  fun tearDown() {
    controller?.destroy()
    server.stop()
    System.clearProperty("painelflux.versionUrl")
  }

  /**
   * In these tests versionCode 4 counts as newer than the installed app and 3 does not.
   */
  private fun publish(versionCode: Int, status: Int = 200) {
    server.routes["/version"] = status to
      """{"versionCode":$versionCode,"versionName":"1.3.0","apkUrl":"${server.base}/app.apk"}""".toByteArray()
  }

  /** Starts the app, which runs the automatic check. */
  private fun start(): MainActivity {
    // Destroying the previous activity stops its media server, freeing port 8765 for the new one.
    controller?.destroy()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
  }

  /**
   * A dismissed dialog is still the latest one, so only a showing dialog counts.
   */
  private fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

  /** Asks through the page's bridge until [done]: a call made while the automatic check runs is ignored. */
  private fun checkManually(activity: MainActivity, done: () -> Boolean) =
    waitFor { bridgeOf(activity).checkAppUpdate(); done() }

  @Test
  fun newerVersionAsksAndUpdateOpensTheInstallerWithTheDownloadedApk() {
    publish(4)
    server.routes["/app.apk"] = 200 to "apk bytes".toByteArray()
    val activity = start()
    waitFor { shownDialog() != null }
    val title = shownDialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
    assertEquals("Nova versão disponível", title.toString())

    // Update must download the APK into the cache dir and then start the installer view intent.
    shownDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    var intent: Intent? = null
    waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
    assertEquals(Intent.ACTION_VIEW, intent!!.action)
    assertEquals("application/vnd.android.package-archive", intent!!.type)
    assertTrue(intent!!.data.toString().startsWith("content://digital.painelflux.player.updates/"))
    assertArrayEquals("apk bytes".toByteArray(), File(activity.cacheDir, "painelflux-player-update.apk").readBytes())
  }

  @Test
  fun laterSkipsTheVersionInAutomaticChecksButNotInManualOnes() {
    publish(4)
    start()
    waitFor { shownDialog() != null }
    // Later must make automatic checks skip version 4.
    shownDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    waitFor { shownDialog() == null }

    val activity = start()
    // Waits for the second automatic check to reach the server, then gives its answer time to
    // arrive before asserting that no dialog appears.
    waitFor { server.hitsOf("/version") == 2 }
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shownDialog())
    // A manual check must still offer the skipped version.
    checkManually(activity) { shownDialog() != null }
  }

  @Test
  fun manualCheckSaysWhenNothingIsNewerOrTheServerFails() {
    publish(3)
    val activity = start()
    checkManually(activity) { ShadowToast.showedToast("O aplicativo já está atualizado (v1.2.0).") }
    // A 500 from the version url must yield the failure toast instead of the up-to-date one.
    publish(4, status = 500)
    checkManually(activity) { ShadowToast.showedToast("Não foi possível verificar atualizações agora.") }
  }
}
