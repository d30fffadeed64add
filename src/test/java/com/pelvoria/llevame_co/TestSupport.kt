package com.pelvoria.llevame_co

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.pelvoria.llevame_co.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

// One backend stand-in per test JVM (and Robolectric sandbox); the app's base URL points at it.
object TestBackend {
    val backend: BackendStandIn by lazy { BackendStandIn().also { System.setProperty("llevame.api.url", it.url) } }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Seed data again and no saved session. Each test is a new process with a new Application:
 * Robolectric keeps the statics that hold an earlier test's Application (the view model factory's,
 * Firebase's stores), and installs no manifest content providers, so FirebaseInitProvider is
 * installed here as Android does.
 */
fun resetApp(): BackendStandIn = TestBackend.backend.also {
    it.reset()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    for ((type, method) in listOf("TopicsStore" to "clearCaches", "FirebaseMessaging" to "clearStoreForTest")) {
        Class.forName("com.google.firebase.messaging.$type").getDeclaredMethod(method).apply { isAccessible = true }.invoke(null)
    }
    runBlocking { app.dataStore.edit { prefs -> prefs.clear() } }
    FirebaseApp.getApps(app).forEach(FirebaseApp::delete)
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
}

/** A saved session, as a login leaves it; returns the session token. */
fun saveSession(user: String, password: String, driverId: String): String {
    val token = TestBackend.backend.signIn(user, password)!!
    runBlocking { app.dataStore.edit { it[androidx.datastore.preferences.core.stringPreferencesKey("token")] = token } }
    app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("driver_id", driverId).commit()
    return token
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
