/*
 * Groups host, key and fingerprint strings into one value compared field by field.
 */
package com.garmetia.app.core

data class HostTrustRequest(val host: String, val key: String, val fingerprint: String)
