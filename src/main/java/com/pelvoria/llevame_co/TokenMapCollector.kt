/*
 * Maps each Preferences snapshot to its token, and emits an empty string instead of null when no
 * token is stored.
 */
package com.pelvoria.llevame_co

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class TokenMapCollector(private val collector: FlowCollector<String>, private val model: AuthViewModel) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[model.TOKEN_KEY] ?: "")
    }
}
