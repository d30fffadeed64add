/*
 * Hosts the app's Compose navigation graph and feeds trip notifications into it. On creation it
 * registers a notification channel and builds the UI. A local broadcast receiver forwards trip
 * messages to NotificationViewModel, a one-time permission request runs, and NavHost routes
 * between the login, dashboard and current-offer screens. All three screens share one
 * AuthViewModel, and onResume refreshes it each time the activity returns to the foreground.
 */
package com.pelvoria.llevame_co

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelvoria.llevame_co.ui.theme.LlevameCoTheme

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity, so the same instance survives configuration changes and is the one
     * passed to every screen below.
     */
    private val authViewModel: AuthViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the foreground, so trip requests and driver
        // info reload each time.
        authViewModel.fetchTripRequests()
        authViewModel.fetchDriverInfo()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creating a channel whose ID already exists only updates its name and description, so
        // repeating this on each onCreate does not duplicate it.
        val channel = NotificationChannel(
            "trip_channel",
            "Trip Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications for new trip requests"
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        setContent {
            LlevameCoTheme {
                val navController = rememberNavController()
                val notificationViewModel: NotificationViewModel = viewModel()

                // Keyed on Unit, so the receiver is registered once when this composition starts
                // and unregistered in onDispose, so it does not outlive the UI.
                DisposableEffect(Unit) {
                    val tripReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            // Broadcasts without this string extra are ignored.
                            intent?.getStringExtra("trip_message")?.let {
                                notificationViewModel.setTripMessage(it)
                            }
                        }
                    }
                    LocalBroadcastManager.getInstance(this@MainActivity)
                        .registerReceiver(tripReceiver, IntentFilter("TRIP_NOTIFICATION"))
                    onDispose {
                        LocalBroadcastManager.getInstance(this@MainActivity).unregisterReceiver(tripReceiver)
                    }
                }

                // The result callback is empty, so granted or denied permissions are not acted on
                // here.
                val launcher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestMultiplePermissions()
                ) {}

                // Keyed on Unit, so the request fires once per composition rather than on every
                // recomposition.
                LaunchedEffect(Unit) {
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    )
                }

                // Read from the login state when this composes: logged in leads to the dashboard,
                // otherwise to login.
                val startDestination = if (authViewModel.isLoggedIn.value) {
                    "dashboard"
                } else {
                    "login"
                }

                NavHost(navController = navController, startDestination = startDestination) {
                    composable("login") { LoginScreen(authViewModel, navController) }
                    composable("dashboard") { DashboardScreen(authViewModel, navController, notificationViewModel) }
                    composable("currentOffer") {
                        // Shows whatever offer the view model holds when this route composes.
                        CurrentOfferScreen(
                            offer = authViewModel.currentOfferRequest.value,
                            navController = navController,
                            authViewModel = authViewModel
                        )
                    }
                }
            }
        }
    }
}
