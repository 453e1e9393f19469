package com.amazonaws.ivs.chat.messaging

import okhttp3.OkHttpClient

/**
 * One client for every room, made on first use so that its TLS settings are read then.
 */
internal val httpClient: OkHttpClient by lazy { OkHttpClient() }
