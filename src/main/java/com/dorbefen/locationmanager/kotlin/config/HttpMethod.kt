/*
 * Maps the supported HTTP verbs to stored strings, and unknown or differently cased strings read
 * back as POST.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class HttpMethod(val value: String) {
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    ;

    companion object {
        fun fromValue(value: String): HttpMethod {
            return entries.firstOrNull { it.value == value } ?: POST
        }
    }
}
