package com.pelvoria.llevame_co

/**
 * Centralized API configuration.
 */
object ApiConfig {
    /** Base URL of the API. */
    const val BASE_URL = "https://rides-service.example"
}
