/*
 * Checks how MyFirebaseMessagingService and MainActivity react to push data: notifications on
 * trip_channel, trip list refreshes, the in-app dialog and local broadcasts. Before each test the
 * app is reset, d1's session is saved, and a receiver records every TRIP_NOTIFICATION and
 * TRIP_REQUEST_REMOVED intent. push() hands data to a freshly set-up service's onMessageReceived.
 * Notifications are read from Robolectric's shadow NotificationManager. Refreshes are counted from
 * the backend's request log, so assertions compare fetch counts rather than screen content.
 */
package com.pelvoria.llevame_co

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import com.pelvoria.llevame_co.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn
    /**
     * Filled on the main looper as LocalBroadcastManager delivers, so tests idle the looper before
     * reading it.
     */
    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        backend = resetApp()
        saveSession("carlos", "clave123", "d1")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                broadcasts += intent
            }
        }
        // Registered after resetApp has cleared the LocalBroadcastManager singleton, so the
        // receiver sits on the new instance that the app will also get.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("TRIP_NOTIFICATION").apply { addAction("TRIP_REQUEST_REMOVED") })
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Counts the registered receivers by reading LocalBroadcastManager's private mReceivers map
     * through reflection.
     */
    private fun localReceivers() = (LocalBroadcastManager::class.java.getDeclaredField("mReceivers")
        .apply { isAccessible = true }.get(LocalBroadcastManager.getInstance(app)) as Map<*, *>).size

    private fun titles() = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Launches MainActivity with the given intent, a plain one by default, and runs the body only
     * once the list shows the card from Estación Poblado.
     */
    private fun dashboard(intent: Intent = Intent(app, MainActivity::class.java), test: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForText("Desde: Estación Poblado")
            test(it)
        }

    @Test
    fun tripPosted_refreshesOpenDashboardAndNotifies() = dashboard {
        // Waits until the start-up fetches stop changing, so that exactly one further fetch can be
        // put down to the push.
        val fetches = compose.settledTripListFetches(backend)
        push("type" to "trip_posted")
        compose.await { backend.tripListFetches() == fetches + 1 }
        // single() fails if the push posted no notification or more than one.
        val notification = notifications().single()
        assertEquals("Nuevo viaje publicado", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("trip_channel", notification.channelId)
    }

    @Test
    fun tappedNotification_reopensAppAndRefreshesList() {
        // Pushed before any activity exists, so it only posts a notification; its content intent
        // is then launched as a tap would launch it.
        push("type" to "trip_accepted")
        val tapped = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)
        // When checked, the activity's intent must not hold from_trip_notification, and the list
        // must be fetched at least twice.
        dashboard(tapped) { scenario ->
            scenario.onActivity { assertFalse(it.intent.hasExtra("from_trip_notification")) }
            compose.await { backend.tripListFetches() >= 2 } // once for the notification, once on entry
        }
    }

    @Test
    fun tripMessage_isShownByMainActivity() = dashboard { scenario ->
        val receivers = localReceivers()
        scenario.recreate() // as on rotation
        compose.waitForText("Desde: Estación Poblado")
        // The count must match the one before recreate: a recreate that registers a receiver
        // without removing the old one fails here.
        assertEquals(receivers, localReceivers())
        // A trip_message push with no type opens the in-app dialog and also posts one notification
        // titled Nuevo viaje, checked at the end.
        push("trip_message" to "Hay un viaje cerca de ti")
        compose.waitForText("Nueva solicitud de viaje")
        compose.onNodeWithText("Hay un viaje cerca de ti").assertExists()
        compose.onNodeWithText("Cerrar").performClick()
        // Polls until the dialog title disappears after Cerrar is tapped.
        compose.await { compose.onAllNodesWithText("Nueva solicitud de viaje").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Nuevo viaje"), titles())
    }

    @Test
    fun requestAccepted_removesItsCard_andWithoutIdSendsNothing() = dashboard {
        // Without request_id, no local broadcast may follow; waitForIdle first lets any pending
        // delivery run.
        push("type" to "request_accepted")
        compose.waitForIdle()
        assertTrue(broadcasts.isEmpty())
        push("type" to "request_accepted", "request_id" to "t2")
        // With request_id t2, the card from Estación Poblado must leave the list, and neither push
        // may post a notification.
        compose.await { compose.onAllNodesWithText("Desde: Estación Poblado").fetchSemanticsNodes().isEmpty() }
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun negativeBalance_withoutCreditsForwardsZero() {
        push("type" to "negative_balance")
        // Runs pending main-looper work so LocalBroadcastManager delivers to the receiver before
        // broadcasts is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A negative_balance push without a credits field is forwarded with credits "0".
        assertEquals("0", broadcasts.single().getStringExtra("credits"))
        assertEquals(listOf("Saldo negativo"), titles())
        push("type" to "desconocido")
        // An unknown type adds no notification, so the count stays at the earlier one.
        assertEquals(1, notifications().size)
    }

    @Test
    fun newToken_reachesBackendWhileLoggedIn_only() {
        // Works because setUp saved d1's session, so the new token can go to POST /api/driver/d1.
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("fcm-token-1")
        val d1 = { backend.driver("d1").optString("fcmToken") }
        compose.await { d1() == "fcm-token-1" }
        runBlocking { app.dataStore.edit { it.clear() } } // logged out
        service.onNewToken("fcm-token-2")
        // A fixed wait, since the absence of a request cannot be awaited; after it, the stored
        // token and the request count must be unchanged.
        Thread.sleep(500)
        assertEquals("fcm-token-1", d1())
        // Exactly one POST to the driver record shows that the second token was never sent.
        assertEquals(1, backend.requests.count { it == "POST /api/driver/d1" })
    }
}
