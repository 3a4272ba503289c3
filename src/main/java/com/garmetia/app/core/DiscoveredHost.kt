/*
 * Value type for a name, address and port; equality compares all three.
 */
package com.garmetia.app.core

data class DiscoveredHost(val name: String, val address: String, val port: Int)
