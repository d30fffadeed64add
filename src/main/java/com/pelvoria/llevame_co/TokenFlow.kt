/*
 * Exposes the stored auth token as a Flow<String> by passing each Preferences emission through a
 * TokenMapCollector on the way downstream.
 */
package com.pelvoria.llevame_co

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenFlow(private val flow: Flow<Preferences>, private val model: AuthViewModel) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(TokenMapCollector(collector, model))
    }
}
