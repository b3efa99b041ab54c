/*
 * Starts MainActivity after boot, reboot, unlock, power-connected and TV program-initialization
 * broadcasts. onReceive filters the action against a fixed set, launches once immediately and
 * schedules a second launch six seconds later on the main looper. launch calls startActivity
 * directly and, if that throws, sends a PendingIntent wrapping the same intent.
 */
package digital.painelflux.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Reabre o player automaticamente quando a TV liga.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PainelFluxBoot"
        /**
         * Only these actions lead to a launch. The two quickboot strings are plain action names,
         * not framework constants.
         */
        private val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_REBOOT,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_POWER_CONNECTED,
            TvContract.ACTION_INITIALIZE_PROGRAMS
        )
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or null action ends here.
        val action = intent?.action ?: return
        if (action !in ACTIONS) return

        // The application context is used so the delayed launch does not hold on to the receiver's
        // context.
        val appContext = context.applicationContext
        // Alem do disparo imediato, tenta de novo apos 6 segundos.
        Handler(Looper.getMainLooper()).postDelayed({ launch(appContext) }, 6_000)
        launch(appContext)
    }

    private fun launch(context: Context) {
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity, so the double launch does not
        // stack two copies. NEW_TASK is needed when starting from a non-activity context.
        val launch = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
        }
        try {
            context.startActivity(launch)
        } catch (primary: Exception) {
            Log.w(TAG, "startActivity bloqueado: ${primary.message}")
            try {
                // FLAG_IMMUTABLE exists only from API 23. Before that, no mutability flag is
                // added.
                val mutability = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                // Request code 0 with FLAG_UPDATE_CURRENT makes both attempts reuse one
                // PendingIntent.
                PendingIntent.getActivity(
                    context,
                    0,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutability
                ).send()
            } catch (fallback: Exception) {
                Log.w(TAG, "PendingIntent bloqueado: ${fallback.message}")
            }
        }
    }
}
