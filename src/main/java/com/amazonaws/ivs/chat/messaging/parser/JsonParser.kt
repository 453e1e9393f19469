/*
 * Wraps one shared Gson instance that both serializes requests and parses JSON into a given class.
 */
package com.amazonaws.ivs.chat.messaging.parser

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonParser {
    /**
     * UPPER_CAMEL_CASE maps a field such as messageId to the JSON key MessageId in both
     * directions.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .create()

    fun toJson(request: Any): String {
        return gson.toJson(request)
    }

    fun <T> fromJson(json: String, classOfT: Class<T>): T {
        return gson.fromJson(json, classOfT)
    }
}
