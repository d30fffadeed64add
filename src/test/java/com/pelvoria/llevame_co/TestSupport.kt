package com.pelvoria.llevame_co

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.pelvoria.llevame_co.stubs.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

// One backend stand-in per test JVM (and Robolectric sandbox); the app's base URL points at it.
object TestBackend {
    /**
     * Lazy, so the server starts and the property is set on the first resetApp or saveSession,
     * before any activity reads the URL.
     */
    val backend: BackendStandIn by lazy { BackendStandIn().also { System.setProperty("llevame.api.url", it.url) } }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Seed data again and no saved session. Each test is a new process with a new Application:
 * Robolectric keeps the statics that hold an earlier test's Application (the view model factory's,
 * LocalBroadcastManager's, Firebase's stores), and installs no manifest content providers, so FirebaseInitProvider is
 * installed here as Android does.
 */
fun resetApp(): BackendStandIn = TestBackend.backend.also {
    it.reset()
    // Nulling these private singletons makes them rebuild for this test's Application instead of
    // keeping the last test's.
    for ((type, field) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", LocalBroadcastManager::class.java to "mInstance")) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    // Firebase messaging keeps topic and store caches in statics, and these non-public methods are
    // called by reflection to empty them.
    for ((type, method) in listOf("TopicsStore" to "clearCaches", "FirebaseMessaging" to "clearStoreForTest")) {
        Class.forName("com.google.firebase.messaging.$type").getDeclaredMethod(method).apply { isAccessible = true }.invoke(null)
    }
    runBlocking { app.dataStore.edit { prefs -> prefs.clear() } }
    // Deletes every FirebaseApp so that the provider below can initialize a new default app for
    // this Application.
    FirebaseApp.getApps(app).forEach(FirebaseApp::delete)
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
}

fun BackendStandIn.tripListFetches() = requests.count { it == "GET /api/trip-request" }

/** The trip list fetches once the start's own are done (on entry, and onResume when the session loaded first). */
fun ComposeTestRule.settledTripListFetches(backend: BackendStandIn): Int {
    // Samples the count, sleeps 300 ms and drains the looper, then repeats until one round adds no
    // fetch.
    var fetches: Int
    do {
        fetches = backend.tripListFetches()
        Thread.sleep(300)
        waitForIdle()
    } while (fetches != backend.tripListFetches())
    return fetches
}

/** A saved session, as a login leaves it; returns the session token. */
fun saveSession(user: String, password: String, driverId: String): String {
    // The credentials must match a seeded driver, because signIn gives null otherwise.
    val token = TestBackend.backend.signIn(user, password)!!
    runBlocking { app.dataStore.edit { it[androidx.datastore.preferences.core.stringPreferencesKey("token")] = token } }
    // Uses commit, not apply, so the id is on disk before the activity launches.
    app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("driver_id", driverId).commit()
    return token
}

/** FirebaseMessaging's queue of topic operations ("S!trips,U!trips,"), kept until Google answers. */
fun topicOperations(): String =
    File(app.applicationInfo.dataDir, "shared_prefs/com.google.android.gms.appid.xml").takeIf { it.exists() }?.readText().orEmpty()

// waitUntil alone runs no main-looper work (broadcasts, coroutines) between its checks
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    // Runs on every check so that broadcasts and main-looper coroutines advance within the 10 s
    // limit.
    waitForIdle()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A push as the host delivers it to the app's messaging service. */
fun push(vararg data: Pair<String, String>) = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    .onMessageReceived(RemoteMessage.Builder("llevame@fcm.googleapis.com").setData(mapOf(*data)).build())
