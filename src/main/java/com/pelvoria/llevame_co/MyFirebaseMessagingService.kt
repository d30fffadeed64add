/*
 * Receives push messages and new push tokens for this app. Each incoming data message is routed by
 * its "type" field to an in-process broadcast, which open screens can listen for, and for most
 * types also to a system notification that opens MainActivity. The notification channel is created
 * in onCreate so it exists before any notification is posted. When the token is refreshed, it is
 * sent to the backend only if both a stored session token and a driver id are present.
 */
package com.pelvoria.llevame_co

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        // Notification IDs
        const val NOTIF_ID_TRIP_POSTED = 1000
        /**
         * Each kind has a fixed ID, so a new notification of the same kind replaces the one still
         * shown. Negative balance uses 1004, and the fallback branch reuses NOTIF_ID_TRIP_POSTED.
         */
        const val NOTIF_ID_TRIP_ACCEPTED = 1002
        const val NOTIF_ID_TRIP_REJECTED = 1003
        const val CHANNEL_ID = "trip_channel"
        const val CHANNEL_NAME = "Trip Notifications"

        // Broadcast Actions
        const val ACTION_TRIP_NOTIFICATION = "TRIP_NOTIFICATION"
        /**
         * Unlike ACTION_TRIP_NOTIFICATION, this action carries a "request_id" extra rather than a
         * "type" extra.
         */
        const val ACTION_TRIP_REQUEST_REMOVED = "TRIP_REQUEST_REMOVED"
    }
    override fun onCreate() {
        super.onCreate()
        // On Android 8 and later, a notification posted to a channel that does not exist is not
        // shown. Calling this again with the same ID does not duplicate the channel.
        createNotificationChannel()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "Refreshed token received")
        // Send the updated token to the backend
        sendFcmTokenToBackend(token)
    }

    private fun sendFcmTokenToBackend(fcmToken: String) {
        val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        // The session token is where login keeps it, and logout removes it
        val authToken = runBlocking { applicationContext.dataStore.data.first()[stringPreferencesKey("token")] }
        // runBlocking above blocks this thread until the DataStore emits its first value.
        val driverId = sharedPreferences.getString("driver_id", null)
        // If either value is missing, the token is dropped here and is not retried in this class.
        if (authToken == null || driverId == null) {
            Log.d("FCM", "No auth token or driverId, not sending FCM token.")
            return
        }
        // This scope is not tied to the service lifecycle, so onNewToken returns before the
        // request runs.
        CoroutineScope(Dispatchers.IO).launch {
            sendFcmTokenRequest(driverId, authToken, fcmToken)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // A missing "type" gives null, which falls to the else branch.
        val type = remoteMessage.data["type"]
        when (type) {
            "trip_posted" -> {
                sendLocalBroadcast(ACTION_TRIP_NOTIFICATION, "type" to "trip_posted")
                showNotification(NOTIF_ID_TRIP_POSTED, "Nuevo viaje publicado", "Se ha publicado una nueva solicitud de viaje.")
            }

            "trip_accepted" -> {
                sendLocalBroadcast(ACTION_TRIP_NOTIFICATION, "type" to "trip_accepted")
                showNotification(NOTIF_ID_TRIP_ACCEPTED, "¡Oferta aceptada!", "Tu oferta para el viaje ha sido aceptada.")
            }

            "trip_rejected" -> {
                sendLocalBroadcast(ACTION_TRIP_NOTIFICATION, "type" to "trip_rejected")
                showNotification(NOTIF_ID_TRIP_REJECTED, "Oferta rechazada", "Tu oferta para el viaje ha sido rechazada.")
            }

            "request_accepted" -> {
                // Signals screens to remove this request from view. No notification is shown, and
                // nothing happens without a request_id.
                val requestId = remoteMessage.data["request_id"]
                if (requestId != null) {
                    sendLocalBroadcast(ACTION_TRIP_REQUEST_REMOVED, "request_id" to requestId)
                }
            }

            "negative_balance" -> {
                // Credits stay a string. An absent value becomes "0" rather than skipping the
                // broadcast.
                val credits = remoteMessage.data["credits"] ?: "0"
                sendLocalBroadcast(ACTION_TRIP_NOTIFICATION, "type" to "negative_balance", "credits" to credits)
                showNotification(
                    1004, // Unique notification ID for negative balance
                    "Saldo negativo",
                    "Tu saldo de créditos es negativo. Por favor recarga para seguir aceptando viajes."
                )
            }

            else -> {
                // Fallback: handle untyped or unknown notifications
                val tripMessage = remoteMessage.data["trip_message"]
                // A message with an unknown type and no "trip_message" is ignored.
                if (tripMessage != null) {
                    sendLocalBroadcast(ACTION_TRIP_NOTIFICATION, "trip_message" to tripMessage)
                    showNotification(NOTIF_ID_TRIP_POSTED, "Nuevo viaje", tripMessage)
                }
            }
        }
    }

    private fun sendLocalBroadcast(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action)
        // Every extra is a String, so receivers must read them with getStringExtra.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // Only receivers registered with LocalBroadcastManager in this process get this intent.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun showNotification(
        notificationId: Int,
        title: String,
        message: String
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("from_trip_notification", true)
            // The flags clear any existing task, so tapping the notification starts MainActivity
            // fresh with the extra set.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 is shared by all notifications, so they all reuse one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, which are identical in every case.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
