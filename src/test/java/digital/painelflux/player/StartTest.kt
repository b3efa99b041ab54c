/*
 * Checks that the activity opens the player page with the bridge attached, and that only the boot
 * broadcast reopens the player.
 */
package digital.painelflux.player

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

  @Test
  fun startShowsThePlayerPageWithTheBridge() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    try {
      val web = webViewOf(controller.get())
      assertTrue(web.settings.javaScriptEnabled)
      // The interface must be registered under the name PainelFlux, as MainActivity does.
      assertTrue(shadowOf(web).getJavascriptInterface("PainelFlux") is PainelFluxBridge)
      assertEquals(MainActivity.PLAYER_URL, shadowOf(web).lastLoadedUrl)
    } finally {
      controller.destroy()
    }
  }

  @Test
  fun bootBroadcastReopensThePlayerAndOtherActionsDoNot() {
    val app = RuntimeEnvironment.getApplication()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    // Broadcasts are delivered on the main looper, so it is idled before checking for a started
    // activity.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

    // Calls the receiver directly, so any manifest filter is bypassed and the receiver itself must
    // ignore other actions.
    BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
