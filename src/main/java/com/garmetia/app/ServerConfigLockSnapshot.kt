/*
 * Input to serverConfigLocked, built by OffloadModel from its testingConnection flag.
 */
package com.garmetia.app

data class ServerConfigLockSnapshot(val testingConnection: Boolean)
