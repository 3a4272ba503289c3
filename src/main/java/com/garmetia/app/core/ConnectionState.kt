/*
 * Holds one immutable snapshot of a connection test; the defaults describe a connection with no
 * profile that has not been tested yet.
 */
package com.garmetia.app.core

data class ConnectionState(
    val profile: ConnectionProfile? = null,
    val phase: ConnectionPhase = ConnectionPhase.UNTESTED,
    val resolvedDirectory: String = "",
    val message: String = "尚未测试连接",
    val trust: HostTrustRequest? = null,
    val keyAuthentication: Boolean = false,
    val targetIdentity: String = ""
)
