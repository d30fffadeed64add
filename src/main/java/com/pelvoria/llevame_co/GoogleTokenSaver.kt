/*
 * Stores the token under the view model's TOKEN_KEY in a DataStore edit, replacing any earlier
 * value.
 */
package com.pelvoria.llevame_co

import androidx.datastore.preferences.core.MutablePreferences

class GoogleTokenSaver(private val model: AuthViewModel, private val token: String) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[model.TOKEN_KEY] = token
    }
}
