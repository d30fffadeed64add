/*
 * Writes the given token under the view model's TOKEN_KEY in a DataStore edit, with the same
 * effect as GoogleTokenSaver.
 */
package com.pelvoria.llevame_co

import androidx.datastore.preferences.core.MutablePreferences

class UserPasswordTokenSaver(private val model: AuthViewModel, private val token: String) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[model.TOKEN_KEY] = token
    }
}
